package ai.dorvatia.actionfeed.core.network

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

/**
 * [SessionCookieStore] keeping the native session blob in an app-private file
 * encrypted with the Keystore-backed [KeystoreAesGcm] key.
 *
 * [save] writes to a temp file and renames it over the blob; [load] treats an
 * undecryptable blob as absent.
 */
@Singleton
class KeystoreSessionCookieStore @Inject constructor(
    @ApplicationContext context: Context,
    private val keystore: KeystoreAesGcm,
) : SessionCookieStore {

    private val blobFile = File(context.filesDir, BLOB_FILE_NAME)

    @Synchronized
    override fun load(): String? {
        if (!blobFile.exists()) return null
        // Any failure becomes null, including a short blob, a bad tag or a lost key, so callers
        // see no session rather than an exception. The file is left in place.
        return runCatching { String(keystore.decrypt(blobFile.readBytes()), Charsets.UTF_8) }
            .getOrNull()
    }

    @Synchronized
    override fun save(secret: String) {
        // The temp file sits in the same directory so the rename stays on one filesystem.
        val tmp = File(blobFile.parentFile, "$BLOB_FILE_NAME.tmp")
        tmp.writeBytes(keystore.encrypt(secret.toByteArray(Charsets.UTF_8)))
        // If writing fails, the existing blob is left untouched.
        if (!tmp.renameTo(blobFile)) {
            throw IllegalStateException("failed to persist session blob")
        }
    }

    @Synchronized
    override fun clear() {
        // The result is ignored; clearing with no file is a no-op.
        blobFile.delete()
    }

    private companion object {
        const val BLOB_FILE_NAME = "session_cookie.bin"
    }
}
