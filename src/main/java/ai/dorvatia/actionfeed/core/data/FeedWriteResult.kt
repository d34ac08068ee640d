package ai.dorvatia.actionfeed.core.data

import ai.dorvatia.actionfeed.core.model.NativeItem

/** Outcome of a feed mutation. */
sealed interface FeedWriteResult {
    /** The server accepted the write; replayed when it already held that state or key. */
    data class Success(val item: NativeItem? = null, val replayed: Boolean = false) : FeedWriteResult

    /** No connection, so nothing was sent. */
    data object RejectedOffline : FeedWriteResult

    data class Failed(val message: String) : FeedWriteResult
}
