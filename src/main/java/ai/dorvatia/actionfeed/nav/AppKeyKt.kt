@file:JvmName("AppKeyKt")

package ai.dorvatia.actionfeed.nav

/**
 * Whether this key is a root destination rather than one pushed above a root in the back stack.
 */
public fun AppKey.isRoot(): Boolean = when (this) {
    is AppKey.Daily, is AppKey.CandidatePool, is AppKey.Development -> true
    is AppKey.Detail, is AppKey.Login -> false
}

/**
 * Root that owns this key: [AppKey.Detail] maps to the parent by [AppKey.Detail.type]; every other key is its own.
 */
public fun AppKey.rootKey(): AppKey = when (this) {
    is AppKey.Detail -> when (type) {
        "candidate" -> AppKey.CandidatePool
        else -> AppKey.Development
    }
    else -> this
}
