/*
 * Serializable record of one candidate, carrying its text, facts, sources, review and state
 * fields.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding requires every property except the last two, which default to an empty list and an
 * empty JSON object when absent.
 */
@Serializable
data class Candidate(
    val candidate_version: String,
    val candidate_id: String,
    val domain: String,
    val lineage_id: String,
    val title: String,
    val one_line_summary: String,
    val what_happened: String,
    val facts: List<CandidateFact>,
    val uncertainties: List<String>,
    val why_now: String,
    val source_refs: List<CandidateSourceRef>,
    val review_status: String,
    val review_receipt: String,
    val state: String,
    val curation_history: List<CandidateReceipt> = emptyList(),
    val domain_details: JsonObject = JsonObject(emptyMap())
)
