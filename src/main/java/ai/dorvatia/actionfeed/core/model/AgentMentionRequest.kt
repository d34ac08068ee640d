/*
 * Serializable mention request whose intent and audience default to discuss and project when
 * absent.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AgentMentionRequest(val content: String, val intent: String = "discuss", val audience: String = "project", val idempotencyKey: String)
