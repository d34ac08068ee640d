/*
 * Describes a serializable project, where repository becomes null when the input omits it.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProjectSummary(
    val id: String,
    val name: String,
    val repository: String? = null,
)
