/*
 * Names the two authentication kinds, which are read from the lowercase strings "session" and
 * "bearer".
 */
package ai.dorvatia.actionfeed.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SessionAuthentication {
    @SerialName("session")
    Session,

    @SerialName("bearer")
    Bearer,
}
