/*
 * Serializable mention response flagging creation, keeping source and context as untyped JSON
 * objects.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class AgentMentionResponse(val created: Boolean, val source: JsonObject, val context: JsonObject)
