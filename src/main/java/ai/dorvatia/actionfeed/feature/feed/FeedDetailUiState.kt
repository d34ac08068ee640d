/*
 * Models the feed item detail screen as loading, an error with a message, or content. Content
 * holds the item, its history as raw JSON objects, and optional projects, context, notice, reply
 * draft and a mention-submitting flag.
 */
package ai.dorvatia.actionfeed.feature.feed

import ai.dorvatia.actionfeed.core.model.FeedContextEnvelope
import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.ProjectSummary
import kotlinx.serialization.json.JsonObject

sealed interface FeedDetailUiState {
    data object Loading : FeedDetailUiState
    /**
     * Only item and history are required. The other fields default to empty, null or false, so a
     * minimal content state needs just those two.
     */
    data class Content(
        val item: NativeItem,
        val history: List<JsonObject>,
        val projects: List<ProjectSummary> = emptyList(),
        val context: FeedContextEnvelope? = null,
        val notice: String? = null,
        val replyDraft: String = "",
        val mentionSubmitting: Boolean = false,
    ) : FeedDetailUiState

    data class Error(val message: String) : FeedDetailUiState
}
