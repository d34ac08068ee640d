/*
 * Lists the three native views, each given a lowercase snake_case name for serialization.
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NativeView {
    @SerialName("daily")
    DAILY,

    @SerialName("candidate_pool")
    CANDIDATE_POOL,

    @SerialName("development")
    DEVELOPMENT,
}
