// Reads a package archive's identity and signing certificate for the stand-ins (the backend's
// update manifest and the device's package parser), with Debian's aapt and the JDK's jar verifier.
package stubs

import java.io.File
import java.util.jar.JarFile

class ApkArchive(val packageName: String, val versionCode: Long, val versionName: String, val signer: ByteArray) {
    companion object {
        /** Null for a file that is not a signed package. */
        fun read(apk: File): ApkArchive? = runCatching {
            val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader().readText()
            val (name, code, version) = Regex("package: name='([^']*)' versionCode='([^']*)' versionName='([^']*)'")
                .find(badging)!!.destructured
            val signer = JarFile(apk, true).use { jar ->
                val manifest = jar.getJarEntry("AndroidManifest.xml")
                jar.getInputStream(manifest).use { it.readBytes() }
                manifest.codeSigners!!.first().signerCertPath.certificates.first().encoded
            }
            ApkArchive(name, code.toLong(), version, signer)
        }.getOrNull()
    }
}
