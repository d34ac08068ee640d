package ai.dorvatia.actionfeed.feature.auth

/** One-shot side effects the UI consumes exactly once ([AuthViewModel.effects]). */
sealed interface AuthUiEffect {
    /** A login authenticated and a session was established. */
    data object LoginSucceeded : AuthUiEffect
}
