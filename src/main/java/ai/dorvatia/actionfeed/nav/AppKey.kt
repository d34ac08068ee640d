package ai.dorvatia.actionfeed.nav

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Navigation 3 routes for the shell.
 *
 * * **Root routes** (`Daily`, `CandidatePool`, `Development`) are top-level destinations ([isRoot]).
 * * **Push routes** (`Detail`, `Login`) sit above a root on the back stack ([isRoot] false).
 */
@Serializable
sealed interface AppKey : NavKey {

    /** Root route: daily view. */
    @Serializable
    data object Daily : AppKey

    /**
     * Root route; also the root for any Detail whose type is exactly "candidate".
     */
    @Serializable
    data object CandidatePool : AppKey

    /**
     * Root route; fallback root for every Detail whose type is not "candidate", including
     * unrecognised types.
     */
    @Serializable
    data object Development : AppKey

    /**
     * Drill-down to an entity of the given [type] with the given [id].
     */
    @Serializable
    data class Detail(
        val type: String,
        val id: String,
    ) : AppKey

    /**
     * Sign-in route.
     */
    @Serializable
    data object Login : AppKey
}
