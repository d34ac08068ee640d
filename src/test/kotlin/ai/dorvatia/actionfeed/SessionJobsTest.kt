/*
 * Drives the whole app through its Compose screens against the backend that AppTest provides. It
 * covers signing in, wrong, empty and failing logins, restoring a kept session at start, and
 * ending a session by expiry or logout. Each expiry or logout case then reads the disk directly,
 * to confirm the purge reached the cookie file, the session hint in preferences and the feed_item
 * table.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.SessionPrefs
import ai.dorvatia.actionfeed.core.data.actionFeedPrefs
import ai.dorvatia.actionfeed.core.network.KeystoreAesGcm
import ai.dorvatia.actionfeed.core.network.KeystoreSessionCookieStore
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import stubs.Device

class SessionJobsTest : AppTest() {
    @Test
    fun signInOpensDailyDecisionsWithTheDailyItems() {
        signIn()
        await("开源模型发布新版本")
    }

    @Test
    fun wrongPasswordShowsItsCopyAndKeepsTheForm() {
        start()
        typePassword("wrong")
        tap("登录")
        await("密码错误，请重试。")
        compose.onNodeWithText("登录").assertIsEnabled()
    }

    @Test
    fun emptyPasswordCannotSubmit() {
        start()
        compose.onNodeWithText("登录").assertIsNotEnabled()
    }

    @Test
    fun serverErrorAndUnreachableServerShowTheirCopy() {
        start()
        typePassword(PASSWORD)
        // The failure is armed before the tap, so the login request itself gets 503. Stopping the
        // server then turns the next tap into the unreachable case, which also shows the button
        // still works after an error.
        backend.failWith = 503
        tap("登录")
        await("服务暂时不可用（503），请稍后重试。")
        backend.stop()
        tap("登录")
        await("网络不可达，请检查连接后重试。")
    }

    @Test
    fun keptSessionIsRestoredOnStart() {
        keepSession(serverSession())
        start()
        await("今日决策")
    }

    @Test
    fun keptSessionWithTheServerDownShowsLoginWithTheOfflineBanner() {
        keepSession(serverSession())
        // The server is stopped before start, so the restore check at launch cannot reach it.
        backend.stop()
        start()
        await("离线")
        compose.onNodeWithText("密码").assertIsEnabled()
    }

    @Test
    fun keptSessionDroppedByTheServerShowsExpiredAndPurges() {
        keepSession(serverSession())
        // The server forgets the session while the app still holds its cookie, so the restore
        // request made with that cookie is refused.
        backend.dropSessions()
        start()
        await("会话已过期")
        assertSignedOutOnDisk()
    }

    @Test
    fun logoutPurgesAndShowsLogin() {
        signIn()
        await("开源模型发布新版本")
        compose.onNode(hasText("账户") and hasClickAction()).performClick()
        tap("退出登录")
        await("密码")
        assertSignedOutOnDisk()
    }

    @Test
    fun a401WhileUsingTheFeedExpiresTheSession() {
        signIn()
        // Dropping the sessions after sign-in makes the next authenticated request behind the
        // tapped tab fail, and that failure must sign the user out.
        backend.dropSessions()
        tap("候选池")
        await("会话已过期")
        assertSignedOutOnDisk()
    }

    /** A session the server knows, as its cookie pair. */
    private fun serverSession(): String {
        // Logs in directly over HTTP with the test password sent as the token. It keeps the first
        // Set-Cookie header up to its first ';', which is just the name=value pair; the !! fails
        // the test if no cookie is set.
        val request = Request.Builder().url("${BuildConfig.APP_ORIGIN}/api/v1/session")
            .post("""{"token":"$PASSWORD"}""".toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { it.header("Set-Cookie")!!.substringBefore(';') }
    }

    /** What an earlier run of the app leaves on disk after signing in. */
    private fun keepSession(cookie: String) {
        // Both halves are needed, the encrypted cookie file and the session-present hint, because
        // without the hint bootstrap asks the server nothing.
        KeystoreSessionCookieStore(Device.app, KeystoreAesGcm()).save(cookie)
        runBlocking { SessionPrefs(Device.app.actionFeedPrefs).setSessionPresent(true) }
    }

    private fun assertSignedOutOnDisk() {
        // Lets a purge started by the UI finish before the disk is read.
        compose.waitForIdle()
        assertFalse(File(Device.app.filesDir, "session_cookie.bin").exists())
        assertFalse(runBlocking { SessionPrefs(Device.app.actionFeedPrefs).isSessionPresent() })
        val db = SQLiteDatabase.openDatabase(Device.app.getDatabasePath("actionfeed.db").path, null, SQLiteDatabase.OPEN_READONLY)
        db.use { assertEquals(0L, it.compileStatement("SELECT COUNT(*) FROM feed_item").simpleQueryForLong()) }
    }
}
