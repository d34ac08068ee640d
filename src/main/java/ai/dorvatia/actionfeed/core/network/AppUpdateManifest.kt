/*
 * Serializable update description: app identity, version code and name, APK URL, SHA-256 digests
 * for the APK and signer, size, source hash and publish time.
 */
package ai.dorvatia.actionfeed.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AppUpdateManifest(
    val schemaVersion: Int,
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val apkSha256: String,
    val signerSha256: String,
    val sizeBytes: Long,
    val sourceSha: String,
    val publishedAt: String,
)
