package ai.dorvatia.actionfeed.core.network

import ai.dorvatia.actionfeed.core.model.Session

// HTTP seam over the gateway's session routes.
interface SessionTransport {
    /**
     * Every route, logout included, returns the resulting session state.
     */
    suspend fun session(): Session
    suspend fun login(password: String): Session
    suspend fun logout(): Session
}
