/*
 * Serializable request body carrying one required action string, with no default value.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AttentionRequest(val action: String)
