package ai.dorvatia.actionfeed.core.data

import ai.dorvatia.actionfeed.core.model.NativeItem

/** Reconciles attention notifications with the feed items. */
interface AttentionNotifier {
    /** Reconcile notifications with [items]. */
    fun reconcile(items: List<NativeItem>): Int
}
