/*
 * Serializable wrapper that carries one ApiErrorBody under its error field.
 */
package ai.dorvatia.actionfeed.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorEnvelope(val error: ApiErrorBody)
