package ai.dorvatia.actionfeed.feature.auth

/**
 * What went wrong at the login boundary, at the granularity the API gives.
 */
sealed interface AuthError {
    data object WrongCredentials : AuthError
    data object NetworkUnreachable : AuthError
    /**
     * Carries the HTTP status, which can be outside the 5xx range.
     */
    data class ServerError(val status: Int) : AuthError
    data object UnexpectedResponse : AuthError
}
