/*
 * Wraps a project list; workspaceEnabled defaults to false, but items must be present.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProjectsEnvelope(
    val workspaceEnabled: Boolean = false,
    val items: List<ProjectSummary>,
)
