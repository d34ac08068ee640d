package ai.dorvatia.actionfeed.core.network

import kotlinx.serialization.Serializable

/** Login request body. */
@Serializable
data class LoginRequest(val token: String)
