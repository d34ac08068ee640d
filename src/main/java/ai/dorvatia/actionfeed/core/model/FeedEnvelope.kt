package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

/**
 * Feed envelope: the scope, optional project id, view kind and the listed feed items.
 */
@Serializable
data class FeedEnvelope(
    val scope: String,
    val projectId: String? = null,
    val view: String,
    val items: List<FeedProjection>,
)
