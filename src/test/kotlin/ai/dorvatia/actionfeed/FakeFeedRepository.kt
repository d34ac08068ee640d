/*
 * In-memory FeedRepository for the view-model tests. Each write method returns the one
 * configurable write result, and detail returns item and counts its calls. mention also appends
 * its idempotency key, so tests can compare keys across sends. By default cached is null and
 * refresh throws ApiError.Unreachable, which the view model reads as offline with nothing cached.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.FeedRepository
import ai.dorvatia.actionfeed.core.data.FeedSnapshot
import ai.dorvatia.actionfeed.core.data.FeedWriteResult
import ai.dorvatia.actionfeed.core.model.FeedContextEnvelope
import ai.dorvatia.actionfeed.core.model.FeedActionTarget
import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.core.model.ProjectSummary
import ai.dorvatia.actionfeed.core.network.ApiError
import kotlinx.serialization.json.JsonObject

/** Answers the view models' repository calls as each rule test sets it, recording what it was asked. */
class FakeFeedRepository : FeedRepository {
    var cached: FeedSnapshot? = null
    var refresh: () -> FeedSnapshot = { throw ApiError.Unreachable }
    var write: FeedWriteResult = FeedWriteResult.Success()
    /**
     * Must be set before detail is called, because detail dereferences it with !!.
     */
    var item: NativeItem? = null
    var detailCalls = 0
    val keys = mutableListOf<String>()

    override suspend fun cached(view: NativeView) = cached
    override suspend fun refresh(view: NativeView, query: String?, domain: String?, attention: String?) = refresh()
    override suspend fun curate(candidateId: String, targetState: String) = write
    override suspend fun attention(item: NativeItem, action: String) = write
    /**
     * Records the key whether or not the result is a success.
     */
    override suspend fun mention(item: NativeItem, content: String, idempotencyKey: String) = write.also { keys += idempotencyKey }
    override suspend fun transform(item: NativeItem, action: String, idempotencyKey: String, projectId: String?) = write
    override suspend fun detail(type: String, id: String): Pair<NativeItem, List<JsonObject>> =
        item!!.also { detailCalls++ } to emptyList()
    override suspend fun projects() = listOf(ProjectSummary("p1", "Action Feed"))
    override suspend fun context(type: String, id: String) = FeedContextEnvelope(FeedActionTarget(type, id))
}
