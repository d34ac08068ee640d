package ai.dorvatia.actionfeed.feature.auth

import ai.dorvatia.actionfeed.core.data.SessionRepository
import ai.dorvatia.actionfeed.core.network.ApiError
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The login screen's view model: Compose reads one immutable [uiState] and reacts to one-shot
 * [effects]; the screen only renders and dispatches [AuthUiAction]s. The attempt itself is `login`
 * on [SessionRepository]; success is announced as an [AuthUiEffect.LoginSucceeded].
 *
 * The password lives in [uiState] only while the form does and is cleared on a successful login.
 */
@HiltViewModel
class AuthViewModel @Inject constructor(
    private val sessions: SessionRepository,
) : ViewModel() {

    private val mutableUiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = mutableUiState.asStateFlow()

    private val effectChannel = Channel<AuthUiEffect>(Channel.BUFFERED)

    /** One-shot effects; collected once so each is consumed exactly once ([AuthUiEffect]). */
    val effects: Flow<AuthUiEffect> = effectChannel.receiveAsFlow()

    /** Dispatch a user action from the screen. */
    fun onAction(action: AuthUiAction) {
        when (action) {
            is AuthUiAction.PasswordChanged -> mutableUiState.update {
                // Editing clears the last error so it doesn't sit next to a changed password.
                it.copy(password = action.value, error = null)
            }

            AuthUiAction.Submit -> submit()
        }
    }

    private fun submit() {
        val current = mutableUiState.value
        // Rejects a second submit while a call is in flight, and an empty password, without
        // touching state.
        if (current.loading || current.password.isEmpty()) return

        // Set before launching so a repeated Submit before the coroutine runs hits the loading
        // check above.
        mutableUiState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                // Sends the password captured at submit time; edits made while loading don't
                // affect this attempt.
                sessions.login(current.password)
                // Cleared on success: no plaintext copy survives once the session exists.
                mutableUiState.update { it.copy(password = "", loading = false) }
                // The buffered channel holds the effect until the screen collects it.
                effectChannel.send(AuthUiEffect.LoginSucceeded)
            } catch (error: ApiError) {
                mutableUiState.update { it.copy(loading = false, error = error.toAuthError()) }
            }
        }
    }

    /**
     * Maps an API failure to the error the login screen shows: 401/403 mean wrong credentials,
     * other HTTP failures are split on status and the body's error code.
     */
    private fun ApiError.toAuthError(): AuthError = when (this) {
        is ApiError.Http -> when {
            // Order matters: auth statuses first, then any 5xx, so a 5xx carrying
            // "unexpected_response" still maps to ServerError.
            status == 401 || status == 403 -> AuthError.WrongCredentials
            status in 500..599 -> AuthError.ServerError(status)
            code == "unexpected_response" -> AuthError.UnexpectedResponse
            else -> AuthError.ServerError(status)
        }

        is ApiError.SchemaDrift -> AuthError.UnexpectedResponse
        ApiError.Offline, ApiError.Timeout, ApiError.Unreachable -> AuthError.NetworkUnreachable
    }
}
