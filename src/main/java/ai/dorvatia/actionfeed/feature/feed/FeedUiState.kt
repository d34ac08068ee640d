/*
 * Models the feed list screen as loading, an error message, an empty result that still carries the
 * view and filters, or content. Content holds the items along with stale and writes-enabled flags.
 */
package ai.dorvatia.actionfeed.feature.feed

import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.NativeView

sealed interface FeedUiState {
    data object Loading : FeedUiState
    data class Empty(val view: NativeView, val filters: FeedFilters) : FeedUiState
    data class Error(val message: String) : FeedUiState
    data class Content(
        val view: NativeView,
        val items: List<NativeItem>,
        val filters: FeedFilters,
        val stale: Boolean,
        val writesEnabled: Boolean,
    ) : FeedUiState
}
