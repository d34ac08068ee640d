package ai.dorvatia.actionfeed.core.network

/**
 * Sealed, so a when over the subtypes can be exhaustive; Http and SchemaDrift pass their own
 * message up as the exception message.
 */
sealed class ApiError(message: String) : Exception(message) {
    /** A non-successful HTTP response from the backend. */
    data class Http(
        val status: Int,
        val code: String,
        override val message: String,
        val details: String? = null,
    ) : ApiError(message)
    /** Request timed out. */
    data object Timeout : ApiError("timeout")
    /** Device reported offline before the request was attempted. */
    data object Offline : ApiError("offline")
    /** The request could not complete because of an I/O error. */
    data object Unreachable : ApiError("unreachable")
    /** Response could not be decoded against the expected schema. */
    data class SchemaDrift(override val message: String, val status: Int? = null) : ApiError(message)
}
