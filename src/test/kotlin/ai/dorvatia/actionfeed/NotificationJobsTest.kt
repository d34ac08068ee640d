/*
 * Checks attention notifications. The background poll posts one notification for each new item
 * state and none for repeats, succeeds when signed out, and retries only on server errors. The
 * development tab reconciles only once notifications are granted. Tapping a notification opens its
 * detail above the development tab, both in a running activity and on a fresh start. The tests
 * read posted notifications through Robolectric's shadow NotificationManager and read receipts
 * from the app's preferences.
 */
package ai.dorvatia.actionfeed

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.work.ListenableWorker
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.Device

class NotificationJobsTest : AppTest() {
    private fun posted(): List<Notification> =
        shadowOf(Device.app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun titles() = posted().map { it.extras.getString(Notification.EXTRA_TITLE) }.sorted()

    private fun receipts() = Device.app.getSharedPreferences("native_attention_receipts", Context.MODE_PRIVATE).all

    @Test
    fun thePollPostsOncePerNewFingerprint() {
        signIn()
        // Signing in alone records no receipts.
        assertTrue(receipts().isEmpty())
        Device.grantNotifications()
        assertEquals(ListenableWorker.Result.success(), Device.runAttentionPoll())
        assertEquals(listOf("Agent 有一个问题", "开发工作等待 Review"), titles())
        // Polling again over unchanged items posts nothing new.
        Device.runAttentionPoll()
        assertEquals(2, posted().size)
        val run = backend.items.getValue("software_execution:run-1")
        // Merging the pull request in the backend's run item changes its fingerprint, so the next
        // poll posts a third notification.
        val pr = JsonObject(run.getValue("detail").jsonObject.getValue("pr").jsonObject + ("state" to JsonPrimitive("merged")))
        backend.items["software_execution:run-1"] = JsonObject(run + ("detail" to JsonObject(run.getValue("detail").jsonObject + ("pr" to pr))))
        Device.runAttentionPoll()
        assertEquals(3, shadowOf(Device.app.getSystemService(NotificationManager::class.java)).size())
    }

    @Test
    fun thePollSucceedsSignedOutAndRetriesOnlyServerErrors() {
        backend.stop()
        // A poll while signed out and with the backend stopped still succeeds.
        assertEquals(ListenableWorker.Result.success(), Device.runAttentionPoll())
        backend.start(Device.port)
        signIn()
        backend.failWith = 503
        // A 503 asks for a retry, while the 404 that follows counts as success.
        assertEquals(ListenableWorker.Result.retry(), Device.runAttentionPoll())
        backend.failWith = 404
        assertEquals(ListenableWorker.Result.success(), Device.runAttentionPoll())
    }

    @Test
    fun theDevelopmentTabReconcilesOnlyWithTheGrant() {
        signIn()
        tap("开发")
        await("修复登录超时")
        // Without the grant, showing the tab neither posts notifications nor records receipts.
        assertTrue(posted().isEmpty() && receipts().isEmpty())
        Device.grantNotifications()
        // Toggling unread makes the tab load again, this time with the grant.
        tap("未读")
        // waitForIdle inside the condition lets pending work run before each count of posted
        // notifications.
        compose.waitUntil(5_000) { compose.waitForIdle(); posted().size == 2 }
    }

    @Test
    fun aTappedNotificationOpensItsDetailAboveItsTab() {
        signIn()
        Device.grantNotifications()
        Device.runAttentionPoll()
        // Takes the intent saved in the content intent of the notification for reply-1.
        val tap = posted().map { shadowOf(it.contentIntent).savedIntent }
            .first { it.getStringExtra(AndroidAttentionNotifier.EXTRA_ITEM_ID) == "reply-1" }
        activity.newIntent(tap)
        await("原始上下文")
        tap("返回")
        await("开发动态")
        activity.pause().stop().destroy()
        // A cold start with the same intent also opens the detail, with the development tab
        // underneath.
        activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        await("原始上下文")
        activity.get().onBackPressedDispatcher.onBackPressed()
        await("开发动态")
        // The same link retyped as a candidate, while the development list is showing, leaves that
        // list on screen.
        activity.newIntent(Intent(tap).putExtra(AndroidAttentionNotifier.EXTRA_ITEM_TYPE, "candidate"))
        compose.onNodeWithText("开发动态").assertIsDisplayed()
    }
}
