/*
 * Serializable payload holding a single state string, with no check on its value.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CurationRequest(val state: String)
