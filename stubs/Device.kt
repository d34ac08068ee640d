// Stand-in for what the phone itself provides under Robolectric (the host, not a device): its
// Keystore, a connected network, the user's permission grants, the installed package's signer and
// running the app's periodic work as the OS would. Used by the launcher and the tests, never by
// the app.
package stubs

import ai.dorvatia.actionfeed.AttentionPollWorker
import ai.dorvatia.actionfeed.BuildConfig
import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSigningInfo

object Device {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** The port of the origin the app was built for, where the backend stand-in listens. */
    val port: Int get() = URI(BuildConfig.APP_ORIGIN).port

    /** Prepares the device before the app's screens start: a new process, network, and a backend. */
    fun boot(seed: File = File("stubs/seed.json")): BackendStandIn {
        newProcess()
        network(true)
        return BackendStandIn.fromSeed(seed).start(port)
    }

    /**
     * Robolectric runs every app start in one JVM; a new process would not hold the DataStore
     * that the last one opened on its file, so that handle is dropped. The Keystore is installed
     * and the installed app's signer known.
     */
    fun newProcess() {
        AndroidKeyStoreStandIn.install()
        // The installed app carries the release key that tools/update-apks.sh made.
        File("target/update/release.cer").takeIf { it.isFile }?.let { installedSigner(it.readBytes()) }
        val delegate = Class.forName("ai.dorvatia.actionfeed.core.data.DataModuleKt")
            .getDeclaredField("actionFeedPrefs\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }

    fun network(online: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    fun allowInstalls() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

    /** Records the certificate the installed app was signed with, as the package manager knows it. */
    fun installedSigner(certificate: ByteArray) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo(certificate)
    }

    fun signingInfo(certificate: ByteArray): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
        (Shadow.extract(it) as ShadowSigningInfo).setSignatures(arrayOf(Signature(certificate)))
    }

    /** Runs the attention poll once, as WorkManager does when the OS lets the periodic work run. */
    fun runAttentionPoll(context: Context = app): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<AttentionPollWorker>(context).build().doWork()
    }
}
