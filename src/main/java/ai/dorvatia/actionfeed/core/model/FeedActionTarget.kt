/*
 * Serializable type-and-id pair, used as the target field of FeedActionResponse.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class FeedActionTarget(
    val type: String,
    val id: String,
)
