package ai.dorvatia.actionfeed.core.data

import ai.dorvatia.actionfeed.core.model.Session
import ai.dorvatia.actionfeed.core.network.ApiError
import ai.dorvatia.actionfeed.core.network.SessionTransport
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Session lifecycle. Drives bootstrap, login, logout and expiry, and exposes the resulting
 * [SessionState].
 */
@Singleton
class SessionRepository @Inject constructor(
    private val transport: SessionTransport,
    private val prefs: SessionPrefs,
    private val purgeManager: PurgeManager,
) {
    /**
     * Starts as Loading so observers see no decision before bootstrap finishes.
     */
    private val mutableState = MutableStateFlow<SessionState>(SessionState.Loading)
    val state: StateFlow<SessionState> = mutableState.asStateFlow()

    /** Resolves the session from the stored hint and, if one is present, from the server. */
    suspend fun bootstrap() {
        // Reset so a repeated bootstrap shows Loading again while it resolves.
        mutableState.value = SessionState.Loading
        if (!prefs.isSessionPresent()) {
            // No persisted session hint: skip the server request and report unauthenticated.
            mutableState.value = SessionState.Unauthenticated()
            return
        }
        try {
            val session = transport.session()
            // Only ApiError is handled here; any other exception propagates and leaves the state
            // at Loading.
            applySession(session)
        } catch (ex: ApiError) {
            when (ex) {
                is ApiError.Http -> when (ex.status) {
                    // Only a 401 expires the session; other HTTP failures keep it and ask for
                    // reauthentication.
                    HTTP_UNAUTHORIZED -> expireSession()
                    else -> mutableState.value =
                        SessionState.ReauthenticationRequired(offline = false, message = ex.message)
                }
                // Transport failures keep the stored session and ask for reauthentication.
                ApiError.Offline, ApiError.Timeout, ApiError.Unreachable ->
                    mutableState.value = SessionState.ReauthenticationRequired(offline = true)
                is ApiError.SchemaDrift -> mutableState.value =
                    SessionState.ReauthenticationRequired(offline = false, message = ex.message)
            }
        }
    }

    /** Logs in with the password and applies the returned session. */
    suspend fun login(password: String) {
        // Login failures propagate to the caller and leave the current state unchanged.
        val session = transport.login(password)
        applySession(session)
    }

    /** Logs out on the server, ignoring failures, then purges local data. */
    suspend fun logout() {
        // A failed server logout must not block the local purge and the state change.
        runCatching { transport.logout() }
        purgeManager.purge()
        mutableState.value = SessionState.Unauthenticated(SessionState.Unauthenticated.Reason.LOGOUT)
    }

    /** Purges local data and marks the session as expired. */
    suspend fun expireSession() {
        // The state is published only after purge returns, so SESSION_EXPIRED is never observed
        // before local data is gone.
        purgeManager.purge()
        mutableState.value = SessionState.Unauthenticated(SessionState.Unauthenticated.Reason.SESSION_EXPIRED)
    }

    /**
     * The server's authenticated flag, not the call succeeding, decides the resulting state.
     */
    private suspend fun applySession(session: Session) {
        if (session.authenticated) {
            // Persist only the session hint.
            prefs.setSessionPresent(true)
            mutableState.value = SessionState.Authenticated(
                features = session.features,
                expiresInSeconds = session.expiresInSeconds,
            )
        } else {
            // Clearing the hint makes the next bootstrap skip the server request.
            prefs.setSessionPresent(false)
            mutableState.value = SessionState.Unauthenticated()
        }
    }

    private companion object {
        const val HTTP_UNAUTHORIZED = 401
    }
}
