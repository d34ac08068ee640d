package ai.dorvatia.actionfeed.core.data

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject

/** Reads package identity and signers through the system PackageManager. */
class PackageManagerApkInspector @Inject constructor(
    @ApplicationContext private val context: Context,
) : ApkInspector {

    override fun inspect(apk: File): InspectedApk {
        val info = context.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw IllegalArgumentException("not a readable package")
        return info.toInspected()
    }

    override fun current(): InspectedApk? = try {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).toInspected()
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    private fun PackageInfo.toInspected() = InspectedApk(
        applicationId = packageName,
        versionCode = longVersionCode,
        versionName = versionName.orEmpty(),
        signerSha256 = signingInfo?.apkContentsSigners.orEmpty().map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet(),
    )
}
