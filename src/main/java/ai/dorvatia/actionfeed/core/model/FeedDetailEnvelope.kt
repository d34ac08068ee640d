package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Detail envelope: [item] is the feed projection, [history] its timeline entries and [links]
 * the related ids. Both lists default to empty when absent.
 */
@Serializable
data class FeedDetailEnvelope(
    val item: FeedProjection,
    val history: List<JsonObject> = emptyList(),
    val links: List<String> = emptyList(),
)
