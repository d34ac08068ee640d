/*
 * Keeps session cookies in memory under a lock, mirrors them into the store after every accepted
 * response, and restores them from the store on the first request. The rehydrated flag limits
 * store reads to one until clearAll resets it.
 */
package ai.dorvatia.actionfeed.core.network

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// Session-cookie jar that only serves the exact configured origin and
// persists the live cookies as one "name=value; ..." string through
// SessionCookieStore.
@Singleton
class SessionCookieJar @Inject constructor(
    private val store: SessionCookieStore,
    @ActionFeedOrigin configuredOrigin: String,
) : CookieJar {

    /**
     * If the configured origin does not parse, this is null and the jar neither stores nor serves
     * anything.
     */
    private val origin = parseNetworkOrigin(configuredOrigin)
    private val originHost = origin?.host
    private val lock = Any()
    private var memory: List<Cookie> = emptyList()
    private var rehydrated = false

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty() || origin == null || !url.isExactOrigin(origin)) return
        val now = System.currentTimeMillis()
        synchronized(lock) {
            // Incoming cookies replace older ones by name alone. For example, [a=1, b=2] plus b=3
            // gives [a=1, b=3]. Expired entries are then dropped, so a cookie that the server
            // expires is removed.
            memory = (memory.filter { old -> cookies.none { it.name == old.name } } + cookies)
                .filter { it.expiresAt > now && it.matches(url) }
            persist(now)
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (origin == null || !url.isExactOrigin(origin)) return emptyList()
        synchronized(lock) {
            rehydrate(url)
            val now = System.currentTimeMillis()
            // Expired cookies are pruned from memory itself, not just from the returned list.
            memory = memory.filter { it.expiresAt > now }
            return memory.filter { it.matches(url) }
        }
    }

    fun clearAll() {
        synchronized(lock) {
            memory = emptyList()
            // Resetting the flag lets a later request read the store again, which was just
            // cleared.
            rehydrated = false
            store.clear()
        }
    }

    private fun persist(now: Long) {
        val live = memory.filter { it.expiresAt > now }
        if (live.isEmpty()) {
            store.clear()
        } else {
            // Only names and values survive. Path, expiry and flags are lost, so restored cookies
            // carry the origin host and, for https, the secure flag.
            store.save(live.joinToString("; ") { "${it.name}=${it.value}" })
        }
    }

    private fun rehydrate(url: HttpUrl) {
        val host = originHost ?: return
        if (rehydrated) return
        // The flag is set before loading, so an empty store is not re-read on every request.
        rehydrated = true
        val secret = store.load() ?: return
        val cookies = secret.split("; ").mapNotNull { pair ->
            val index = pair.indexOf('=')
            // A pair without '=' or with an empty name is skipped. The split is at the first '=',
            // so "sid=a=b" gives value "a=b".
            if (index <= 0) return@mapNotNull null
            Cookie.Builder()
                .name(pair.substring(0, index))
                .value(pair.substring(index + 1))
                .domain(host)
                .apply { if (origin?.scheme == "https") secure() }
                .build()
        }
        // If nothing parses, memory is left unchanged.
        if (cookies.isNotEmpty()) {
            memory = cookies.filter { it.matches(url) }
        }
    }
}
