/*
 * Works out, without side effects, which items are new and the capped receipt log to store next.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.notificationFingerprint
import ai.dorvatia.actionfeed.core.model.NativeItem

internal fun planAttentionReceipts(
    items: List<NativeItem>,
    storedReceipts: List<String>,
    maxReceipts: Int = 512,
): AttentionReceiptPlan {
    val receipts = LinkedHashSet(storedReceipts.distinct().takeLast(maxReceipts))
    val newItems = items.mapNotNull { item ->
        val fingerprint = notificationFingerprint(item) ?: return@mapNotNull null
        // add is false for a known fingerprint, so recorded items and repeats within one list are
        // skipped; new ones go to the end, so with a cap of 3, stored [a, b, c] plus new d stores
        // [b, c, d].
        if (receipts.add(fingerprint)) item to fingerprint else null
    }
    return AttentionReceiptPlan(
        newItems = newItems,
        receipts = receipts.toList().takeLast(maxReceipts),
    )
}
