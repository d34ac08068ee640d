/*
 * Hosts the Compose UI and turns notification taps into a detail destination. onCreate reads the
 * launch intent into deepKey before composing, and onNewIntent replaces it when a running instance
 * is reopened from a notification. On Android 13 and later it also asks for the notification
 * permission.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.nav.AppKey
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {
    private val deepKey = mutableStateOf<AppKey?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deepKey.value = intent.toDeepKey()
        enableEdgeToEdge()
        requestNotificationPermission()
        setContent {
            // deepKey.value is read inside the composition, so a later change from onNewIntent
            // recomposes this content with the new key.
            ActionFeedRoot(initialDeepKey = deepKey.value)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent see the tapped notification, not
        // the original launch.
        setIntent(intent)
        deepKey.value = intent.toDeepKey()
    }

    // Android 13+ requires a runtime grant before notifications post. The
    // notifier simply does not post while denied.
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val permission = Manifest.permission.POST_NOTIFICATIONS
        val granted = ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), 121)
        }
    }
}
