/*
 * Holds one feed item as read from JSON, with the type string deciding which helpers apply. The
 * notification helpers read their inputs from the free-form detail object through string and
 * objectValue.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
public data class NativeItem(
    val type: String,
    val id: String,
    val itemKey: String,
    val title: String,
    val summary: String,
    val domain: String? = null,
    val occurredAt: String? = null,
    val source: FeedSource? = null,
    val provenance: JsonObject = JsonObject(emptyMap()),
    val state: FeedState = FeedState(),
    val detail: JsonObject = JsonObject(emptyMap()),
    val candidate: Candidate? = null,
) {
    public val isCandidate: Boolean get() = type == "candidate"
    public val isReadOnly: Boolean get() = type == "software_execution"
    /**
     * Only software_execution items whose detail state is one of the three listed values, or
     * agent_reply items whose agentResult outcome is question or blocked, get a kind; everything
     * else yields null.
     */
    public fun notificationKind(): String? = when (type) {
        "software_execution" -> string(detail, "state")?.takeIf { it in setOf("awaiting_review", "blocked", "completed") }
        "agent_reply" -> objectValue(detail, "agentResult")?.let { string(it, "outcome") }?.takeIf { it == "question" || it == "blocked" }
        else -> null
    }

    /**
     * Software_execution revisions change whenever state, PR fields or blockReason change; other
     * types use occurredAt, or an empty string when it is absent.
     */
    public fun notificationRevision(): String = if (type == "software_execution") {
        // Null values count as empty, so state "blocked" with no PR gives "7:blocked0:0:0:0:0:".
        val pr = objectValue(detail, "pr")
        // Each value is written as "<length>:<value>" and the parts are concatenated.
        listOf(
            string(detail, "state"), pr?.let { string(it, "state") },
            pr?.let { string(it, "url") }, pr?.let { string(it, "number") },
            pr?.let { string(it, "headSha") }, string(detail, "blockReason"),
        ).joinToString("") { value -> "${value.orEmpty().length}:${value.orEmpty()}" }
    } else occurredAt.orEmpty()
}
