/*
 * Serializable record of a candidate going from one state to another, with its created_at text
 * kept as given.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CandidateReceipt(
    val id: String,
    val candidate_id: String,
    val from_state: String,
    val to_state: String,
    val created_at: String
)
