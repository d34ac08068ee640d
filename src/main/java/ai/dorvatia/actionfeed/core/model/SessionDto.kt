/*
 * Serializable session payload where only authenticated is required; absent authentication, expiry
 * and features decode as null.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionDto(
    val authenticated: Boolean,
    val authentication: SessionAuthentication? = null,
    val expiresInSeconds: Int? = null,
    val features: SessionFeaturesDto? = null
)
