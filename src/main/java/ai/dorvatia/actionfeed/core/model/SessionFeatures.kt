/*
 * Plain domain flags for the artifact feed and project workspace, without serialization.
 */
package ai.dorvatia.actionfeed.core.model

data class SessionFeatures(
    val artifactFeed: Boolean,
    val projectWorkspace: Boolean
)
