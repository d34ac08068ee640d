package ai.dorvatia.actionfeed

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

/**
 * Passes both strings through in order; data-class equality compares only backStack.
 */
private data class RootNavigationOpen3(private val backStack: NavBackStack<NavKey>) : (String, String) -> Unit {
    override fun invoke(p0: String, p1: String) {
        `open`(backStack, p0, p1)
    }
}
