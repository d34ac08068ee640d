/*
 * Opens a Compose drawer, suspending until its open animation completes.
 */
package ai.dorvatia.actionfeed

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawer: DrawerState) {
    drawer.open()
}
