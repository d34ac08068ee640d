package ai.dorvatia.actionfeed.core.data

/** FRESH comes from the server just now; STALE from the local cache. */
enum class Freshness {
    FRESH,
    STALE,
}
