package ai.dorvatia.actionfeed.core.data

/** Identity of a package: id, version and the SHA-256 (lowercase hex) of each signing certificate. */
data class InspectedApk(
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val signerSha256: Set<String>,
)
