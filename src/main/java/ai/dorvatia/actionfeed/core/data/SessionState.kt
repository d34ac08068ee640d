/*
 * SessionRepository publishes these states: Loading while bootstrapping, Authenticated,
 * Unauthenticated with a reason, or ReauthenticationRequired when a stored session could not be
 * confirmed.
 */
package ai.dorvatia.actionfeed.core.data

import ai.dorvatia.actionfeed.core.model.SessionFeatures

/** Session lifecycle state. */
sealed interface SessionState {
    data object Loading : SessionState
    data class Authenticated(
        val features: SessionFeatures?,
        val expiresInSeconds: Int?,
    ) : SessionState
    data class Unauthenticated(val reason: Reason = Reason.NONE) : SessionState {
        enum class Reason { NONE, LOGOUT, SESSION_EXPIRED }
    }
    /**
     * offline is true only for transport failures; message carries the HTTP or schema-drift error
     * text.
     */
    data class ReauthenticationRequired(
        val offline: Boolean,
        val message: String? = null,
    ) : SessionState
}
