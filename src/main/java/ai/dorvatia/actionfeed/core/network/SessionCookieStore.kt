package ai.dorvatia.actionfeed.core.network

// Storage for the serialized session cookie pairs of the configured origin.
interface SessionCookieStore {
    /**
     * Returns null when nothing is stored; restoration is then skipped.
     */
    fun load(): String?
    fun save(secret: String)
    fun clear()
}
