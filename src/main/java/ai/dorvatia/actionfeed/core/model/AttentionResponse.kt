/*
 * Serializable record with created and replayed flags, the item's key, type, id and action, and a
 * FeedState.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AttentionResponse(
    val created: Boolean,
    val replayed: Boolean,
    val itemKey: String,
    val type: String,
    val id: String,
    val action: String,
    val state: FeedState,
)
