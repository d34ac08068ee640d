package ai.dorvatia.actionfeed.feature.auth

/** The whole login screen state. */
data class AuthUiState(
    val password: String = "",
    /** A `login` call is in flight. */
    val loading: Boolean = false,
    /** The last failed attempt. */
    val error: AuthError? = null,
)
