/*
 * Items to notify, each with its fingerprint, and the receipt log to persist.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.model.NativeItem

internal data class AttentionReceiptPlan(
    val newItems: List<Pair<NativeItem, String>>,
    val receipts: List<String>,
)
