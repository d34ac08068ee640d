/*
 * Holds session state; unlike its field types, it has no Serializable annotation.
 */
package ai.dorvatia.actionfeed.core.model

data class Session(
    val authenticated: Boolean,
    val authentication: SessionAuthentication?,
    val expiresInSeconds: Int?,
    val features: SessionFeatures?,
)
