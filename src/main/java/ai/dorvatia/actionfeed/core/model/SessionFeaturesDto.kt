/*
 * Serializable feature flags; neither boolean has a default, so both must appear when decoding.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionFeaturesDto(
    val artifactFeed: Boolean,
    val projectWorkspace: Boolean
)
