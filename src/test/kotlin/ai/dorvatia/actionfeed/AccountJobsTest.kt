/*
 * Drives the signed-in app through its account drawer to choose a theme and to check for an
 * update. Each test opens the drawer through openDrawer, presses labelled controls and waits for
 * the text that results. The update tests change backend.updateApk or tamperApk, or stop and
 * restart the backend between presses, to pick which verification outcome appears. The theme test
 * also reads the stored preference and rebuilds the activity, to prove the choice outlasts a
 * restart.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.SessionPrefs
import ai.dorvatia.actionfeed.core.data.actionFeedPrefs
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Device

class AccountJobsTest : AppTest() {
    private fun openDrawer() {
        signIn()
        press("账户")
    }

    /**
     * Requires a click action as well as the text, so only the pressable node matches; onNode
     * fails when more than one node matches.
     */
    private fun press(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * Counts matching nodes instead of asserting on one, so a check for absence gives 0 rather
     * than throwing.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun themeAppliesAtOnceAndIsKeptForTheNextStart() {
        openDrawer()
        press("深色")
        // The chosen option carries both its label and 当前, so exactly one node with both shows
        // that the switch took effect without a restart.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("深色") and hasText("当前")).fetchSemanticsNodes().size == 1 }
        assertEquals("Dark", runBlocking { SessionPrefs(Device.app.actionFeedPrefs).lastTheme.first() })
        activity.pause().stop().destroy()
        // A new activity built after the old one is destroyed acts as the next start, so the theme
        // has to come from stored prefs.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("深色") and hasText("当前")).fetchSemanticsNodes().size == 1 }
        // Waits for the home heading on the new activity before pressing 账户 again.
        await("今日决策")
        press("账户")
        press("高对比")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("高对比") and hasText("当前")).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun aVerifiedUpdateGoesToTheSettingsThenToTheSystemInstaller() {
        openDrawer()
        press("检查更新")
        await("新版本 1.0.2-native-updater (10) 已验证 · 4f2d7c9e")
        press("前往允许安装设置")
        // Drains started activities up to the first one whose action lacks PERMISSIONS, skipping
        // permission requests that may come first; first throws if the sequence runs out, which
        // happens when nextStartedActivity returns null.
        val settings = generateSequence { shadowOf(Device.app).nextStartedActivity }.first { it.action != null && "PERMISSIONS" !in it.action!! }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        Device.allowInstalls()
        // The pause and resume give the app a resume after the grant changes, as coming back from
        // the settings screen would.
        activity.pause().resume()
        press("交给系统安装")
        val install = shadowOf(Device.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://ai.dorvatia.actionfeed.fileprovider/updates/wilson-action-feed.apk", install.data.toString())
        // Masks the flags so only the read-grant bit is compared, whatever other flags are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun theInstalledVersionIsUpToDate() {
        backend.updateApk = File("target/update/current.apk")
        openDrawer()
        press("检查更新")
        await("已是最新版本 1.0.1-native-updater (9)")
    }

    @Test
    fun aForeignSignerIsRejectedForGood() {
        backend.updateApk = File("target/update/other-signer.apk")
        openDrawer()
        press("检查更新")
        await("安装包签名不一致，已拒绝")
        // A signer mismatch offers no retry, unlike the rejections in the next test.
        assertEquals(0, count("重试"))
    }

    @Test
    fun retryableRejectionsOfferRetryUntilTheUpdateVerifies() {
        backend.updateApk = File("target/update/other-package.apk")
        openDrawer()
        press("检查更新")
        await("更新清单无效，已拒绝")
        // The right package with tampered bytes is still rejected as an invalid manifest, so retry
        // stays on offer.
        backend.updateApk = File("target/update/wilson-action-feed.apk")
        backend.tamperApk = true
        press("重试")
        await("更新清单无效，已拒绝")
        backend.stop()
        press("重试")
        await("无法连接更新服务")
        // Restarts on the same Device.port so the app's configured address reaches the backend
        // again.
        backend.start(Device.port)
        backend.tamperApk = false
        press("重试")
        await("新版本 1.0.2-native-updater (10) 已验证 · 4f2d7c9e")
    }
}
