// Stand-in for the device's package parser: Robolectric's package manager cannot read an APK
// file, so archives are read here for real (ApkArchive) when Robolectric finds nothing.
// Installed for the tests and the launcher through robolectric.properties.
package stubs

import android.content.pm.PackageInfo
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveReadingPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    public override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(archiveFilePath, flags) ?: ApkArchive.read(File(archiveFilePath))?.let { apk ->
            PackageInfo().apply {
                packageName = apk.packageName
                versionName = apk.versionName
                longVersionCode = apk.versionCode
                signingInfo = Device.signingInfo(apk.signer)
            }
        }
}
