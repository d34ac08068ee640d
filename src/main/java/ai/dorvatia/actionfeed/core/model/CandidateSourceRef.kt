/*
 * Serializable reference to one item revision, with source, collector, channel, and observed_at
 * and received_at kept as plain strings.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CandidateSourceRef(
    val item_id: String,
    val revision: String,
    val source: String,
    val collector: String,
    val channel: String,
    val observed_at: String,
    val received_at: String,
)
