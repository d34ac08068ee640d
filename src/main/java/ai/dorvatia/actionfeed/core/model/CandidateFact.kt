/*
 * Serializable claim with its source references, evidence status and confidence; source_refs falls
 * back to empty when the key is missing.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CandidateFact(
    val claim: String,
    val source_refs: List<String> = emptyList(),
    val evidence_status: String,
    val confidence: Double
)
