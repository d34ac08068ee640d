/*
 * Closes a Compose drawer, suspending until its close animation completes.
 */
package ai.dorvatia.actionfeed

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer(drawer: DrawerState) {
    drawer.close()
}
