/*
 * Converts feed projections and candidates into one NativeItem shape, and reads typed values out
 * of a JsonObject. Each lookup returns null instead of failing when a key is absent.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Copies each projection field by name, except links, which is not carried into the NativeItem.
 */
fun FeedProjection.toNativeItem(): NativeItem = NativeItem(
    type = type,
    id = id,
    itemKey = itemKey,
    title = title,
    summary = summary,
    domain = domain,
    occurredAt = occurredAt,
    source = source,
    provenance = provenance,
    state = state,
    detail = detail,
)

fun Candidate.toNativeItem(): NativeItem {
    // Only the first source reference supplies occurredAt, and an empty list leaves it null; a
    // candidate with id "42" gets itemKey "candidate:42".
    val sourceRef = source_refs.firstOrNull()
    return NativeItem(
        type = "candidate",
        id = candidate_id,
        itemKey = "candidate:$candidate_id",
        title = title,
        summary = one_line_summary,
        domain = domain,
        occurredAt = sourceRef?.received_at,
        candidate = this,
    )
}

/**
 * Returns null for a missing key or JSON null, but an object or array value throws from
 * jsonPrimitive.
 */
fun string(obj: JsonObject, key: String): String? = obj[key]?.jsonPrimitive?.contentOrNull

/**
 * Non-boolean content such as "yes" yields null.
 */
fun boolean(obj: JsonObject, key: String): Boolean? = obj[key]?.jsonPrimitive?.booleanOrNull

// Returns null when the key is missing or its value is not a JSON object.
fun objectValue(obj: JsonObject, key: String): JsonObject? = obj[key]?.let { value ->
    runCatching { value.jsonObject }.getOrNull()
}
