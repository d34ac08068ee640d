/*
 * Serializable wrapper that carries a list of Candidate values in one items field.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CandidateEnvelope(
    val items: List<Candidate>,
)
