package ai.dorvatia.actionfeed.core.data

import ai.dorvatia.actionfeed.core.model.NativeItem

/** A feed read result: the items to show, their freshness, and the last sync time. */
data class FeedSnapshot(
    val items: List<NativeItem>,
    val freshness: Freshness,
    val lastSyncEpochMs: Long?,
)
