/*
 * Declares suspending calls that obtain an AppUpdateManifest and then, given that manifest, fill a
 * destination File while reporting Int progress.
 */
package ai.dorvatia.actionfeed.core.network

import java.io.File

interface AppUpdateTransport {
    suspend fun manifest(): AppUpdateManifest
    suspend fun download(manifest: AppUpdateManifest, destination: File, onProgress: (Int) -> Unit)
}
