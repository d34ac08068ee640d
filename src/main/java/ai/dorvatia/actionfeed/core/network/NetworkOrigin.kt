package ai.dorvatia.actionfeed.core.network

/**
 * Scheme, host and port of a network origin.
 */
data class NetworkOrigin(
    val scheme: String,
    val host: String,
    val port: Int
)
