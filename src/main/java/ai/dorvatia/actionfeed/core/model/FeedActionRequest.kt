/*
 * Serializable request holding an action, an idempotency key and an optional project id that
 * defaults to null.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
public data class FeedActionRequest(
    val action: String,
    val idempotencyKey: String,
    val projectId: String? = null,
)
