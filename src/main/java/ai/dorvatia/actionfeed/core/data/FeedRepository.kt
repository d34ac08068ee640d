package ai.dorvatia.actionfeed.core.data

import ai.dorvatia.actionfeed.core.model.FeedContextEnvelope
import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.core.model.ProjectSummary

import kotlinx.serialization.json.JsonObject

/**
 * Feed contract: cache reads, refresh, and feed mutations. Mutations return a [FeedWriteResult].
 */
interface FeedRepository {
    /** Curation state change for a candidate. */
    suspend fun curate(
        candidateId: String,
        targetState: String,
    ): FeedWriteResult

    /**
     * Mutate attention for [item] with [action].
     */
    suspend fun attention(
        item: NativeItem,
        action: String,
    ): FeedWriteResult

    /** Mention carries an idempotencyKey. */
    suspend fun mention(
        item: NativeItem,
        content: String,
        idempotencyKey: String,
    ): FeedWriteResult

    /**
     * Detail read for an item, with its detail rows.
     */
    suspend fun detail(
        type: String,
        id: String,
    ): Pair<NativeItem, List<JsonObject>>

    /**
     * Project summaries.
     */
    suspend fun projects(): List<ProjectSummary>

    /**
     * Context resolver for an item of [type] and [id].
     */
    suspend fun context(
        type: String,
        id: String,
    ): FeedContextEnvelope

    /**
     * Cache-first read for the view.
     */
    suspend fun cached(view: NativeView): FeedSnapshot?

    /** Refresh for the view. */
    suspend fun refresh(
        view: NativeView,
        query: String? = null,
        domain: String? = null,
        attention: String? = null,
    ): FeedSnapshot

    /**
     * Transform dispatch for [item].
     */
    suspend fun transform(
        item: NativeItem,
        action: String,
        idempotencyKey: String,
        projectId: String? = null,
    ): FeedWriteResult
}
