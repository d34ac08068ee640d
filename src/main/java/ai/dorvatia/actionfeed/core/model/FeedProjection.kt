/*
 * Serializable feed entry that toNativeItem turns into a NativeItem; domain and links have
 * defaults, so input may omit them.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class FeedProjection(
    val type: String,
    val id: String,
    val itemKey: String,
    val title: String,
    val summary: String,
    val source: FeedSource,
    val provenance: JsonObject,
    val state: FeedState,
    val detail: JsonObject,
    val occurredAt: String,
    val domain: String? = null,
    val links: List<String> = emptyList(),
)
