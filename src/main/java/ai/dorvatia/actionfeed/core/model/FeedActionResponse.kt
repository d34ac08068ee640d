/*
 * Serializable action result with created and replayed flags, the action and its FeedActionTarget.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class FeedActionResponse(
    val created: Boolean,
    val replayed: Boolean,
    val action: String,
    val target: FeedActionTarget,
)
