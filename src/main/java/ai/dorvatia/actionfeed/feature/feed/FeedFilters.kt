/*
 * Holds the feed's search query and domain and attention filters, which default to an empty query
 * and null for both filters.
 */
package ai.dorvatia.actionfeed.feature.feed

data class FeedFilters(
    val query: String = "",
    val domain: String? = null,
    val attention: String? = null,
)
