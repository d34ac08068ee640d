/*
 * Checks for a newer build, downloads it into the app cache, verifies it and reports each step
 * through `state`. `checkForUpdate` runs the whole pipeline in order: it fetches the manifest,
 * compares it with the installed package's signer and version, downloads the file, hashes and
 * inspects it, then publishes `UpdateAvailable`. `preparedApk` hands out the file only after that
 * has succeeded. `hasPreparedApk` and `downloadJob` are state shared by `checkForUpdate`,
 * `cancelDownload` and cleanup. Every failure deletes the downloaded files and ends in an `Error`
 * state.
 */
package ai.dorvatia.actionfeed.core.data

import ai.dorvatia.actionfeed.core.network.ApiError
import ai.dorvatia.actionfeed.core.network.AppUpdateManifest
import ai.dorvatia.actionfeed.core.network.AppUpdateTransport
import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class AppUpdateRepository @Inject constructor(
    private val transport: AppUpdateTransport,
    private val inspector: ApkInspector,
    @ApplicationContext context: Context,
) {
    private val updatesDir = File(context.cacheDir, "updates")
    private val apkFile = File(updatesDir, "wilson-action-feed.apk")
    private val partialFile = File(updatesDir, "wilson-action-feed.apk.partial")

    private val mutableState = MutableStateFlow<AppUpdateUiState>(AppUpdateUiState.Idle)
    val state: StateFlow<AppUpdateUiState> = mutableState.asStateFlow()

    /**
     * Set true only after every check passes, and cleared by cleanup and `cancelDownload`, so
     * `preparedApk` returns null unless this flag is set and the state is `UpdateAvailable`.
     */
    private var hasPreparedApk = false
    /**
     * Holds the Job of the coroutine that called `checkForUpdate`, so cancelling it stops the
     * whole check, not just the transfer.
     */
    private var downloadJob: Job? = null

    fun preparedApk(): File? =
        if (mutableState.value is AppUpdateUiState.UpdateAvailable && hasPreparedApk) apkFile else null

    suspend fun checkForUpdate() {
        // A check that starts while another is checking or downloading returns without doing
        // anything.
        if (
            mutableState.value is AppUpdateUiState.Checking ||
            mutableState.value is AppUpdateUiState.Downloading
        ) return
        mutableState.value = AppUpdateUiState.Checking
        downloadJob = currentCoroutineContext().job
        try {
            // Removes leftover files and clears `hasPreparedApk` before a new attempt.
            cleanupFiles()
            val manifest = transport.manifest()
            // A null result makes `checkNotNull` throw, which the generic catch turns into
            // `PackageMismatch`.
            val installed = checkNotNull(withContext(Dispatchers.IO) { inspector.current() })
            // Stops before downloading when the installed signer does not contain the manifest's
            // signer; the error is marked not retryable.
            if (!installed.signerSha256.contains(manifest.signerSha256)) {
                mutableState.value = AppUpdateUiState.Error(AppUpdateErrorKind.SignerMismatch, false)
                return
            }
            // Only a strictly higher version proceeds: manifest 42 against installed 42 gives
            // `UpToDate`.
            if (manifest.versionCode <= installed.versionCode) {
                mutableState.value = AppUpdateUiState.UpToDate(installed.versionName, installed.versionCode)
                return
            }

            withContext(Dispatchers.IO) { updatesDir.mkdirs() }
            // Progress updates move the state to `Downloading`, which also makes the guard above
            // turn away new checks.
            transport.download(manifest, apkFile) { percent ->
                mutableState.value = AppUpdateUiState.Downloading(percent)
            }

            // The archive is only inspected when its digest matches the manifest.
            val (actualSha, archive) = withContext(Dispatchers.IO) {
                val digest = sha256(apkFile)
                digest to if (digest == manifest.apkSha256) inspector.inspect(apkFile) else null
            }
            if (actualSha != manifest.apkSha256) {
                reject(AppUpdateErrorKind.HashMismatch)
                return
            }
            if (
                archive == null ||
                archive.applicationId != manifest.applicationId ||
                archive.versionCode != manifest.versionCode ||
                archive.versionName != manifest.versionName
            ) {
                reject(AppUpdateErrorKind.PackageMismatch)
                return
            }
            // Stricter than the earlier check: the archive must contain the manifest signer and
            // must also equal the installed signers exactly.
            if (!archive.signerSha256.contains(manifest.signerSha256) || archive.signerSha256 != installed.signerSha256) {
                reject(AppUpdateErrorKind.SignerMismatch)
                return
            }
            hasPreparedApk = true
            mutableState.value = AppUpdateUiState.UpdateAvailable(
                versionName = manifest.versionName,
                versionCode = manifest.versionCode,
                sourceSha = manifest.sourceSha,
            )
        } catch (cause: CancellationException) {
            // File deletion runs in NonCancellable, so it completes here. The state resets to Idle
            // and the exception is rethrown so that cancellation reaches the caller.
            cleanupFiles()
            mutableState.value = AppUpdateUiState.Idle
            throw cause
        } catch (error: ApiError) {
            cleanup()
            mutableState.value = error.toUpdateError()
        } catch (_: Exception) {
            // Any other failure is treated as an unusable package.
            reject(AppUpdateErrorKind.PackageMismatch)
        } finally {
            // Runs on every exit, including the early returns.
            downloadJob = null
        }
    }

    /**
     * When no check is running, this still resets any result (`UpToDate`, `Error`,
     * `UpdateAvailable`) to Idle, and clearing the flag makes `preparedApk` return null. Files are
     * deleted only by the cancelled coroutine's catch.
     */
    fun cancelDownload() {
        downloadJob?.cancel()
        hasPreparedApk = false
        mutableState.value = AppUpdateUiState.Idle
    }

    private suspend fun reject(kind: AppUpdateErrorKind) {
        cleanupFiles()
        // Only `SignerMismatch` is final; `HashMismatch` and `PackageMismatch` give `retryable =
        // true`.
        mutableState.value = AppUpdateUiState.Error(kind, retryable = kind != AppUpdateErrorKind.SignerMismatch)
    }

    // Runs even when the calling coroutine has been cancelled.
    private suspend fun cleanupFiles() {
        withContext(NonCancellable + Dispatchers.IO) { cleanup() }
    }

    private fun cleanup() {
        hasPreparedApk = false
        apkFile.delete()
        partialFile.delete()
    }

    /**
     * Reads the file in 64 KiB chunks. The result is lowercase hex, 64 characters long, and it is
     * compared to the manifest's value as an exact string, so a differently cased digest counts as
     * a mismatch.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * Every ApiError kind maps to a retryable error.
     */
    private fun ApiError.toUpdateError(): AppUpdateUiState.Error = when (this) {
        is ApiError.Http -> AppUpdateUiState.Error(AppUpdateErrorKind.Server, retryable = true)
        ApiError.Offline -> AppUpdateUiState.Error(AppUpdateErrorKind.Offline, retryable = true)
        ApiError.Timeout -> AppUpdateUiState.Error(AppUpdateErrorKind.Timeout, retryable = true)
        ApiError.Unreachable -> AppUpdateUiState.Error(AppUpdateErrorKind.Unreachable, retryable = true)
        is ApiError.SchemaDrift -> AppUpdateUiState.Error(AppUpdateErrorKind.Manifest, retryable = true)
    }
}
