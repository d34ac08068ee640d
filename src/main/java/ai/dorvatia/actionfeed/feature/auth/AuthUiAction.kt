package ai.dorvatia.actionfeed.feature.auth

/** What the login screen dispatches to [AuthViewModel.onAction]. */
sealed interface AuthUiAction {
    data class PasswordChanged(val value: String) : AuthUiAction

    data object Submit : AuthUiAction
}
