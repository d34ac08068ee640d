/*
 * Tests app updates in two layers. OkHttpAppUpdateTransport runs against a local HTTP server whose
 * manifest and APK bodies the tests swap between requests, to check manifest validation and that a
 * failed download leaves no file. AppUpdateRepository then runs over a scripted transport and
 * inspector. Those tests check the version, signer, hash and package gates, cancellation, and
 * which failures are final.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.ApkInspector
import ai.dorvatia.actionfeed.core.data.AppUpdateErrorKind
import ai.dorvatia.actionfeed.core.data.AppUpdateRepository
import ai.dorvatia.actionfeed.core.data.AppUpdateUiState
import ai.dorvatia.actionfeed.core.data.InspectedApk
import ai.dorvatia.actionfeed.core.network.ApiError
import ai.dorvatia.actionfeed.core.network.AppUpdateManifest
import ai.dorvatia.actionfeed.core.network.AppUpdateTransport
import ai.dorvatia.actionfeed.core.network.ConnectivityChecker
import ai.dorvatia.actionfeed.core.network.NetworkModule
import ai.dorvatia.actionfeed.core.network.OkHttpAppUpdateTransport
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.BackendStandIn.Companion.sha256
import stubs.Device

@RunWith(AndroidJUnit4::class)
class UpdateRulesTest {
    private val apk = ByteArray(1000) { it.toByte() }
    private var manifestBody = ""
    private var apkBody = apk
    /**
     * Port 0 lets the system pick a free port. The server starts with each test instance and
     * stop() shuts it after each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/downloads/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith(".json")) manifestBody.toByteArray() else apkBody
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val origin = "http://127.0.0.1:${server.address.port}"
    private val json = NetworkModule.json()
    private val transport = OkHttpAppUpdateTransport(OkHttpClient(), object : ConnectivityChecker {
        override fun isOnline() = true
    }, json, origin)
    /**
     * The hash and size describe the 1000 served bytes, and the signer matches the one the
     * inspectors below report, so the unchanged manifest and download pass.
     */
    private val manifest = AppUpdateManifest(1, "ai.dorvatia.actionfeed", 10, "1.0.2", "$origin/downloads/wilson-action-feed.apk",
        sha256(apk), "a".repeat(64), apk.size.toLong(), "b".repeat(40), "2026-12-17T00:00:00Z")

    @After
    fun stop() = server.stop(0)

    /**
     * Serialises the valid manifest and replaces at most one field; numbers stay JSON numbers and
     * anything else becomes a string. It then serves the result and returns the fetch as a Result.
     */
    private fun served(change: Pair<String, Any>? = null): Result<AppUpdateManifest> {
        val fields = json.encodeToJsonElement(AppUpdateManifest.serializer(), manifest).jsonObject.toMutableMap()
        change?.let { (key, value) -> fields[key] = if (value is Number) JsonPrimitive(value) else JsonPrimitive(value.toString()) }
        manifestBody = kotlinx.serialization.json.JsonObject(fields).toString()
        return runCatching { runBlocking { transport.manifest() } }
    }

    @Test
    fun onlyAWellFormedManifestForThisAppAndOriginIsAccepted() {
        assertEquals(manifest, served().getOrThrow())
        // Each single-field change must be rejected as schema drift: a new schema, another
        // package, version code 0, or a blank name. So must an APK on another host, upper-case
        // hex, a short signer, or a size of 0 or one byte over 250 MiB. So must a 39-character
        // source sha and an unparseable time.
        listOf("schemaVersion" to 2, "applicationId" to "ai.dorvatia.other", "versionCode" to 0, "versionName" to " ",
            "apkUrl" to "https://elsewhere.example/downloads/wilson-action-feed.apk", "apkSha256" to "A".repeat(64),
            "signerSha256" to "short", "sizeBytes" to 0, "sizeBytes" to 250L * 1024 * 1024 + 1, "sourceSha" to "c".repeat(39),
            "publishedAt" to "yesterday",
        ).forEach { change -> assertTrue(change.toString(), served(change).exceptionOrNull() is ApiError.SchemaDrift) }
        // The body is one byte over 64 KiB of spaces. Getting the size message rather than a parse
        // error shows the limit is checked before parsing.
        manifestBody = " ".repeat(64 * 1024 + 1)
        assertEquals("update manifest is too large", runCatching { runBlocking { transport.manifest() } }.exceptionOrNull()?.message)
    }

    @Test
    fun downloadChecksSizeAndHashAndLeavesNoPartialFile() = runBlocking {
        val dir = File(Device.app.cacheDir, "updates").apply { mkdirs() }
        val target = File(dir, "wilson-action-feed.apk")
        val progress = mutableListOf<Int>()
        transport.download(manifest, target) { progress += it }
        assertTrue(apk.contentEquals(target.readBytes()))
        assertEquals(100, progress.last())
        // The file is deleted so that the failure cases below prove nothing was written.
        target.delete()
        // The three bodies are a byte short, a byte extra, and the right size with one byte
        // changed. Each must fail as schema drift and leave neither the target nor its .partial
        // file.
        listOf(apk.copyOf(999), apk + 1, apk.copyOf().also { it[3] = 9 }).forEach { body ->
            apkBody = body
            assertTrue(runCatching { transport.download(manifest, target) {} }.exceptionOrNull() is ApiError.SchemaDrift)
            assertFalse(target.exists() || File(dir, "wilson-action-feed.apk.partial").exists())
        }
    }

    private class Inspector(var installed: InspectedApk, var archive: InspectedApk) : ApkInspector {
        override fun inspect(apk: File) = archive
        override fun current() = installed
    }

    private class Transport(val manifest: AppUpdateManifest, var bytes: ByteArray) : AppUpdateTransport {
        var downloads = 0
        var gate: CompletableDeferred<Unit>? = null
        override suspend fun manifest() = manifest
        /**
         * Reports 40% first, then waits on the gate if one is set before writing, which lets a
         * test catch the repository in the middle of a download.
         */
        override suspend fun download(manifest: AppUpdateManifest, destination: File, onProgress: (Int) -> Unit) {
            downloads++
            onProgress(40)
            gate?.await()
            destination.writeBytes(bytes)
        }
    }

    @Test
    fun theRepositoryChecksVersionSignerHashAndPackage() = runBlocking {
        val installed = InspectedApk("ai.dorvatia.actionfeed", 9, "1.0.1", setOf("a".repeat(64)))
        val inspector = Inspector(installed, installed.copy(versionCode = 10, versionName = "1.0.2"))
        val fake = Transport(manifest, apk)
        val updates = AppUpdateRepository(fake, inspector, Device.app)
        fun check(): AppUpdateUiState = runBlocking { updates.checkForUpdate(); updates.state.value }

        assertEquals(AppUpdateUiState.UpdateAvailable("1.0.2", 10, "b".repeat(40)), check())
        assertTrue(updates.preparedApk()!!.isFile)
        inspector.installed = installed.copy(versionCode = 10)
        // Once the installed code reaches the manifest's 10, the state is up to date with the
        // installed name, and no prepared file is kept.
        assertEquals(AppUpdateUiState.UpToDate("1.0.1", 10), check())
        assertNull(updates.preparedApk())
        inspector.installed = installed.copy(signerSha256 = setOf("c".repeat(64)))
        // The manifest names signer a while the installed set holds only c, so this fails with the
        // flag false.
        assertEquals(AppUpdateUiState.Error(AppUpdateErrorKind.SignerMismatch, false), check())
        // There is still one download after three checks, because the up-to-date and signer cases
        // were both decided without downloading.
        assertEquals(1, fake.downloads)
        inspector.installed = installed
        fake.bytes = apk + 1
        // One extra byte breaks the hash. The error is retryable and the file is removed.
        assertEquals(AppUpdateUiState.Error(AppUpdateErrorKind.HashMismatch, true), check())
        assertFalse(File(Device.app.cacheDir, "updates/wilson-action-feed.apk").exists())
        fake.bytes = apk
        inspector.archive = inspector.archive.copy(applicationId = "ai.dorvatia.other")
        assertEquals(AppUpdateUiState.Error(AppUpdateErrorKind.PackageMismatch, true), check())
        inspector.archive = installed.copy(versionCode = 10, versionName = "1.0.2", signerSha256 = setOf("a".repeat(64), "d".repeat(64)))
        // An archive that carries a second signer next to the matching one is still a final signer
        // mismatch.
        assertEquals(AppUpdateUiState.Error(AppUpdateErrorKind.SignerMismatch, false), check())
    }

    @Test
    fun cancellingADownloadReturnsToIdleAndDeletesTheFile() = runBlocking {
        val installed = InspectedApk("ai.dorvatia.actionfeed", 9, "1.0.1", setOf("a".repeat(64)))
        val fake = Transport(manifest, apk).apply { gate = CompletableDeferred() }
        val updates = AppUpdateRepository(fake, Inspector(installed, installed), Device.app)
        val check = launch { updates.checkForUpdate() }
        // runBlocking runs on one thread, so yielding lets the launched check advance until the
        // fake reports 40% and blocks on its gate.
        while (updates.state.value != AppUpdateUiState.Downloading(40)) yield()
        updates.cancelDownload()
        check.join()
        // The gate is never completed, so the check can only end by cancellation, which returns
        // the state to Idle.
        assertEquals(AppUpdateUiState.Idle, updates.state.value)
        assertNull(updates.preparedApk())
        assertFalse(File(Device.app.cacheDir, "updates/wilson-action-feed.apk").exists())
    }

    @Test
    fun onlyASignerMismatchIsFinal() {
        val failing = object : AppUpdateTransport {
            var error: ApiError = ApiError.Offline
            override suspend fun manifest(): AppUpdateManifest = throw error
            override suspend fun download(manifest: AppUpdateManifest, destination: File, onProgress: (Int) -> Unit) = Unit
        }
        // An empty signer set does not matter here, because the manifest fetch fails first.
        val installed = InspectedApk("ai.dorvatia.actionfeed", 9, "1.0.1", emptySet())
        val updates = AppUpdateRepository(failing, Inspector(installed, installed), Device.app)
        mapOf(
            ApiError.Offline to AppUpdateErrorKind.Offline, ApiError.Timeout to AppUpdateErrorKind.Timeout,
            ApiError.Unreachable to AppUpdateErrorKind.Unreachable, ApiError.Http(502, "x", "y") to AppUpdateErrorKind.Server,
            ApiError.SchemaDrift("bad") to AppUpdateErrorKind.Manifest,
        ).forEach { (error, kind) ->
            failing.error = error
            runBlocking { updates.checkForUpdate() }
            // Every transport failure is retryable. Together with the previous test, this leaves a
            // signer mismatch as the only final error.
            assertEquals(AppUpdateUiState.Error(kind, true), updates.state.value)
        }
    }
}
