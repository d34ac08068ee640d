/*
 * Holds a backend error payload decoded from JSON: a code, a message and optional details.
 */
package ai.dorvatia.actionfeed.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Because details defaults to null, JSON without that key still decodes.
 */
@Serializable
data class ApiErrorBody(
    val code: String,
    val message: String,
    val details: JsonElement? = null,
)
