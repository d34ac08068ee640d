/*
 * Serializable source record requiring type and id; title, revision, locator and href default to
 * null.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class FeedSource(
    val type: String,
    val id: String,
    val title: String? = null,
    val revision: String? = null,
    val locator: String? = null,
    val href: String? = null,
)
