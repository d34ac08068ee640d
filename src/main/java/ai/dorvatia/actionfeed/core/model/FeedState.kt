/*
 * Serializable record of five independent boolean flags, each defaulting to false when omitted or
 * unset.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedState(
    val read: Boolean = false,
    val favorite: Boolean = false,
    val saved: Boolean = false,
    val hidden: Boolean = false,
    val ignored: Boolean = false,
)
