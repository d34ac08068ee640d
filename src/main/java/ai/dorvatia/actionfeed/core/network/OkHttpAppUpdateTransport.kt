/*
 * Fetches a JSON update manifest and an APK from fixed paths under one configured origin, using a
 * copy of the injected client that never follows redirects. manifest() reads a size-capped body,
 * decodes it and passes it through validate(). Both public methods use validate() to check the
 * schema version, application id, hashes, size range, APK URL and publish timestamp. download()
 * re-validates the manifest it is given and streams the APK into a sibling .partial file while
 * hashing and counting bytes. It renames that file onto the destination only once the length and
 * SHA-256 match the manifest.
 */
package ai.dorvatia.actionfeed.core.network

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeParseException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

@Singleton
class OkHttpAppUpdateTransport @Inject constructor(
    private val client: OkHttpClient,
    private val connectivity: ConnectivityChecker,
    private val json: Json,
    @ActionFeedOrigin origin: String
) : AppUpdateTransport {
    // Redirects are disabled so downloads only come from the configured origin.
    private val updateClient = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Trailing slash removed so the joined paths never contain a double slash; validate() compares
     * the manifest's apkUrl against the exact string built here.
     */
    private val origin = origin.removeSuffix("/")
    private val apkUrl = "${this.origin}/downloads/wilson-action-feed.apk"
    private val manifestUrl = "${this.origin}/downloads/wilson-action-feed.json"

    override suspend fun manifest(): AppUpdateManifest = withContext(Dispatchers.IO) {
        requireOnline()
        val request = Request.Builder()
            .url(manifestUrl)
            .header("Accept", "application/json")
            .build()
        execute(request).use { response ->
            if (!response.isSuccessful) throw httpError(response.code)
            val source = response.body?.byteStream()
                ?: throw ApiError.SchemaDrift("empty update manifest", response.code)
            // Reads at most one byte past the limit so an oversized manifest can be detected.
            val bytes = source.use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
                // With the 65,536-byte limit, once 65,536 bytes are buffered wanted becomes 1, so
                // one extra byte ends the loop at 65,537 and trips the size check below.
                while (buffer.size() <= MAX_MANIFEST_BYTES) {
                    val wanted = minOf(chunk.size, MAX_MANIFEST_BYTES + 1 - buffer.size())
                    val read = input.read(chunk, 0, wanted)
                    if (read == -1) break
                    buffer.write(chunk, 0, read)
                }
                buffer.toByteArray()
            }
            if (bytes.size > MAX_MANIFEST_BYTES) {
                throw ApiError.SchemaDrift("update manifest is too large", response.code)
            }
            val text = bytes.toString(Charsets.UTF_8)
            // Both decode exception types are turned into the same SchemaDrift so callers see one
            // error kind for malformed manifests.
            val value = try {
                json.decodeFromString(AppUpdateManifest.serializer(), text)
            } catch (_: SerializationException) {
                throw ApiError.SchemaDrift("invalid update manifest", response.code)
            } catch (_: IllegalArgumentException) {
                throw ApiError.SchemaDrift("invalid update manifest", response.code)
            }
            // Returns the receiver, so the validated manifest becomes the result of manifest().
            value.validate()
        }
    }

    override suspend fun download(
        manifest: AppUpdateManifest,
        destination: File,
        onProgress: (Int) -> Unit
    ) {
        // The manifest is re-checked here because callers may pass one that did not come from
        // manifest().
        manifest.validate()
        requireOnline()
        val partial = File(destination.parentFile, "${destination.name}.partial")
        // Clears any leftover partial file from an earlier failed run before writing.
        partial.delete()
        try {
            withContext(Dispatchers.IO) {
                val request = Request.Builder().url(apkUrl).build()
                execute(request).use { response ->
                    if (!response.isSuccessful) throw httpError(response.code)
                    val body = response.body
                        ?: throw ApiError.SchemaDrift("empty APK response", response.code)
                    // contentLength() is -1 when the server sends no length, so the early mismatch
                    // check only runs when a length is known.
                    if (body.contentLength() >= 0L && body.contentLength() != manifest.sizeBytes) {
                        throw ApiError.SchemaDrift("APK content length differs from manifest", response.code)
                    }
                    var downloaded = 0L
                    val digest = MessageDigest.getInstance("SHA-256")
                    body.byteStream().use { input ->
                        FileOutputStream(partial).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // Checks for coroutine cancellation on every chunk, so a cancelled
                                // download stops between reads and the catch below removes the
                                // partial file.
                                ensureActive()
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                downloaded += read
                                // Checked per chunk, so an oversized body is rejected as soon as
                                // it passes the declared size.
                                if (downloaded > manifest.sizeBytes) {
                                    throw ApiError.SchemaDrift("APK exceeds declared size", response.code)
                                }
                                // sizeBytes is at least 1 after validation; for example 5,000,000
                                // of 20,000,000 bytes reports 25.
                                onProgress((downloaded * 100 / manifest.sizeBytes).toInt())
                            }
                            output.fd.sync()
                        }
                    }
                    // Catches a body that ends short of the declared size.
                    if (downloaded != manifest.sizeBytes) {
                        throw ApiError.SchemaDrift("APK size differs from manifest", response.code)
                    }
                    // Lowercase hex formatting matches the lowercase-only pattern validate()
                    // requires of apkSha256, so equal digests compare equal byte for byte.
                    val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
                    if (!MessageDigest.isEqual(
                            actualSha256.toByteArray(Charsets.US_ASCII),
                            manifest.apkSha256.toByteArray(Charsets.US_ASCII)
                        )
                    ) {
                        throw ApiError.SchemaDrift("APK checksum differs from manifest", response.code)
                    }
                }
                // The rename happens only after size and checksum pass, so the destination path
                // only ever receives a fully verified file.
                if (!partial.renameTo(destination)) throw IOException("could not publish downloaded APK")
            }
        } catch (error: Throwable) {
            partial.delete()
            throw error
        }
    }

    private fun AppUpdateManifest.validate(): AppUpdateManifest {
        val sha256 = Regex("[0-9a-f]{64}")
        val git = Regex("[0-9a-f]{40}")
        val valid = schemaVersion == 1 && applicationId == "ai.dorvatia.actionfeed" &&
            versionCode > 0 && versionName.isNotBlank() && apkUrl == this@OkHttpAppUpdateTransport.apkUrl &&
            apkSha256.matches(sha256) && signerSha256.matches(sha256) && sizeBytes in 1..MAX_APK_BYTES &&
            sourceSha.matches(git)
        if (!valid) throw ApiError.SchemaDrift("invalid update manifest")
        try {
            // publishedAt must parse as an ISO-8601 instant; a parse failure is reported as the
            // same SchemaDrift as the other checks.
            Instant.parse(publishedAt)
        } catch (_: DateTimeParseException) {
            throw ApiError.SchemaDrift("invalid update manifest")
        }
        return this
    }

    private fun requireOnline() {
        if (!connectivity.isOnline()) throw ApiError.Offline
    }

    /**
     * SocketTimeoutException is a subclass of IOException, so it must be caught first to be
     * reported as Timeout.
     */
    private fun execute(request: Request): Response = try {
        updateClient.newCall(request).execute()
    } catch (_: SocketTimeoutException) {
        throw ApiError.Timeout
    } catch (_: IOException) {
        throw ApiError.Unreachable
    }

    private fun httpError(status: Int): ApiError.Http = ApiError.Http(
        status,
        "unexpected_response",
        "请求失败 ($status)"
    )

    private companion object {
        // 250 MiB, that is 262,144,000 bytes, is the upper bound for sizeBytes.
        const val MAX_APK_BYTES = 250L * 1024L * 1024L
        const val MAX_MANIFEST_BYTES = 64 * 1024
    }
}
