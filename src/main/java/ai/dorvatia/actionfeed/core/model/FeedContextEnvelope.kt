/*
 * Serializable snapshot of the context behind a feed action: its source target, optional thread,
 * channel and project identifiers, a JSON policy, selection state and messages.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field except source has a default: an unavailable context, pending selection, empty policy
 * and no messages.
 */
@Serializable
data class FeedContextEnvelope(
    val source: FeedActionTarget,
    val threadLocator: String? = null,
    val threadId: String? = null,
    val channelId: String? = null,
    val projectId: String? = null,
    val policy: JsonObject = JsonObject(emptyMap()),
    val available: Boolean = false,
    val selectionStatus: String = "pending",
    val selection: JsonObject? = null,
    val unavailableReason: String? = null,
    val messages: List<JsonObject> = emptyList(),
)
