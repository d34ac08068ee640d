/*
 * Serves the action feed from a remote transport while keeping a local Room cache. Refresh fetches
 * items, then stores them together with a per-view sync time in one transaction and trims the
 * cache; cached reads that store back, filtered for a view and marked stale. Detail reads fall
 * back to a stored payload when the API fails, and write actions go through runWrite, which turns
 * ApiError into a FeedWriteResult instead of throwing. Each path that catches an ApiError expires
 * the session on an HTTP 401.
 */
package ai.dorvatia.actionfeed.core.data

import ai.dorvatia.actionfeed.core.data.db.ActionFeedDatabase
import ai.dorvatia.actionfeed.core.data.db.CacheMetaEntity
import ai.dorvatia.actionfeed.core.model.FeedContextEnvelope
import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.core.model.ProjectSummary
import ai.dorvatia.actionfeed.core.model.toNativeItem
import ai.dorvatia.actionfeed.core.network.ApiError
import ai.dorvatia.actionfeed.core.network.FeedTransport
import androidx.room.withTransaction
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

@Singleton
class DefaultFeedRepository @Inject constructor(
    private val transport: FeedTransport,
    private val db: ActionFeedDatabase,
    private val sessions: SessionRepository,
    private val clock: Clock,
    private val json: Json,
) : FeedRepository {

    override suspend fun cached(view: NativeView): FeedSnapshot? {
        // Reads every cached row, not just this view's, and filters after decoding; a row whose
        // payload fails to decode is dropped rather than failing the whole read.
        val items = db.feedItemDao().all()
            .mapNotNull { row ->
                runCatching { json.decodeFromString(NativeItem.serializer(), row.payloadJson) }.getOrNull()
            }
            .filterFor(view)
        // Null, not an empty snapshot, tells the caller there is nothing cached for this view.
        if (items.isEmpty()) return null
        // The sync time is stored as text; a missing or unparsable value gives a null timestamp.
        return FeedSnapshot(items, Freshness.STALE, db.cacheMetaDao().get(metaKey(view))?.toLongOrNull())
    }

    override suspend fun refresh(
        view: NativeView,
        query: String?,
        domain: String?,
        attention: String?,
    ): FeedSnapshot {
        try {
            val items = transport.list(view, query, domain, attention)
            val now = clock.nowEpochMs()
            // Upsert, prune and timestamp commit together, and pruning runs after the upsert so
            // the limit applies to the merged set including the new items.
            db.withTransaction {
                db.feedItemDao().upsertAll(items.map { it.toEntity(now, json) })
                db.feedItemDao().pruneToNewest(CACHE_LIMIT)
                // The key is per view: a view named Today gives last_sync_today.
                db.cacheMetaDao().put(CacheMetaEntity(metaKey(view), now.toString()))
            }
            return FeedSnapshot(items, Freshness.FRESH, now)
        } catch (e: ApiError) {
            expireSessionIfUnauthorized(e)
            throw e
        }
    }

    override suspend fun detail(type: String, id: String): Pair<NativeItem, List<JsonObject>> =
        try {
            // Candidates are fetched through their own call and carry no history, so an empty list
            // is returned.
            if (type == "candidate") {
                transport.candidate(id).toNativeItem() to emptyList()
            } else {
                val d = transport.detail(type, id)
                d.item.toNativeItem() to d.history
            }
        } catch (e: ApiError) {
            expireSessionIfUnauthorized(e)
            // On failure, fall back to the last cached payload and render it from stored data.
            val cached = db.feedItemDao().get("$type:$id") ?: throw e
            json.decodeFromString(NativeItem.serializer(), cached.payloadJson) to emptyList()
        }

    override suspend fun context(type: String, id: String): FeedContextEnvelope =
        try {
            transport.context(type, id)
        } catch (e: ApiError) {
            expireSessionIfUnauthorized(e)
            throw e
        }

    override suspend fun attention(item: NativeItem, action: String): FeedWriteResult =
        runWrite {
            val r = transport.attention(item.type, item.id, action)
            // Only the state comes from the response; every other field is kept from the local
            // item.
            FeedWriteResult.Success(item.copy(state = r.state), replayed = r.replayed)
        }

    override suspend fun curate(candidateId: String, targetState: String): FeedWriteResult =
        runWrite { FeedWriteResult.Success(transport.curate(candidateId, targetState).toNativeItem()) }

    override suspend fun mention(
        item: NativeItem,
        content: String,
        idempotencyKey: String,
    ): FeedWriteResult =
        runWrite {
            val m = transport.mention(item.type, item.id, content, idempotencyKey)
            // A mention the server reports as not newly created is marked as replayed.
            FeedWriteResult.Success(replayed = !m.created)
        }

    override suspend fun transform(
        item: NativeItem,
        action: String,
        idempotencyKey: String,
        projectId: String?,
    ): FeedWriteResult =
        runWrite {
            val t = transport.transform(item.type, item.id, action, idempotencyKey, projectId)
            FeedWriteResult.Success(replayed = t.replayed)
        }

    override suspend fun projects(): List<ProjectSummary> = transport.projects()

    private suspend fun runWrite(block: suspend () -> FeedWriteResult): FeedWriteResult =
        try {
            block()
        } catch (e: ApiError) {
            when (e) {
                // Connectivity failures become RejectedOffline rather than Failed and never touch
                // the session.
                ApiError.Offline, ApiError.Timeout, ApiError.Unreachable ->
                    FeedWriteResult.RejectedOffline
                is ApiError.Http -> {
                    // Any 401 expires the session.
                    if (e.status == 401) sessions.expireSession()
                    FeedWriteResult.Failed(e.message)
                }
                is ApiError.SchemaDrift -> FeedWriteResult.Failed(e.message)
            }
        }

    private suspend fun expireSessionIfUnauthorized(e: ApiError) {
        if (e is ApiError.Http && e.status == 401) sessions.expireSession()
    }

    private fun metaKey(view: NativeView) = "last_sync_${view.name.lowercase()}"

    private companion object {
        /**
         * Maximum number of feed rows kept after each refresh.
         */
        const val CACHE_LIMIT = 300
    }
}
