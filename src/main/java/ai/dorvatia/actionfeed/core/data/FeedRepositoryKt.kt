@file:JvmName("FeedRepositoryKt")

package ai.dorvatia.actionfeed.core.data

import ai.dorvatia.actionfeed.core.data.db.FeedItemEntity
import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.core.model.string

import kotlinx.serialization.json.Json

/**
 * cachedAt records the caller's now, not occurredAt; curationState is null when the item has no
 * candidate.
 */
internal fun NativeItem.toEntity(
    now: Long,
    json: Json,
) = FeedItemEntity(
    itemKey = itemKey,
    type = type,
    candidateState = candidate?.state,
    payloadJson = json.encodeToString(NativeItem.serializer(), this),
    occurredAt = occurredAt,
    fetchedAtEpochMs = now,
)

/**
 * Pure view filter. DEVELOPMENT is the union of project_change, agent_reply and
 * software_execution rows.
 */
internal fun List<NativeItem>.filterFor(view: NativeView) =
    filter {
        // The when is exhaustive, so a new NativeView value will not compile until it is filtered
        // here.
        when (view) {
            NativeView.DAILY -> it.type == "candidate" && string(it.detail, "candidateState") == "UNREVIEWED"
            NativeView.CANDIDATE_POOL -> it.type == "candidate" && string(it.detail, "candidateState") == "CANDIDATE_POOL"
            NativeView.DEVELOPMENT -> it.type in setOf("project_change", "agent_reply", "software_execution")
        }
    }

/**
 * A fingerprint of an item's key, notification kind and revision, or null for
 * items without a notification kind.
 */
fun notificationFingerprint(item: NativeItem): String? {
    val kind = item.notificationKind() ?: return null
    // Key a1, kind k and revision 3 give "a1|k|3"; a new revision changes the fingerprint.
    return listOf(item.itemKey, kind, item.notificationRevision()).joinToString("|")
}
