/*
 * Base class for the UI tests. Device.boot gives each test a fresh backend, start builds
 * MainActivity through Robolectric, and the helpers drive Compose by visible text. await and
 * awaitGone poll for up to five seconds instead of asserting at once, because loads and writes
 * finish asynchronously.
 */
package ai.dorvatia.actionfeed

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.BackendStandIn
import stubs.Device

/** Starts the real app on the device stand-in against a fresh backend stand-in from the seed. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var backend: BackendStandIn
    lateinit var activity: ActivityController<MainActivity>

    @Before
    fun bootDevice() {
        backend = Device.boot()
    }

    /** Ends the app's screens, so no late answer reaches the next test. */
    @After
    fun stopApp() {
        // The guard is needed because tests that never call start leave activity uninitialized.
        if (::activity.isInitialized) activity.pause().stop().destroy()
        // Runs queued main-looper work before the backend is stopped.
        ShadowLooper.idleMainLooper()
        backend.stop()
    }

    fun start(intent: Intent = Intent(Device.app, MainActivity::class.java)) {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun await(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    fun awaitGone(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Clicks the first match, so a label that shows up in several places still works.
     */
    fun tap(text: String) = compose.onAllNodesWithText(text)[0].performClick()

    /**
     * Targets the only node with a set-text action, so it assumes the screen has a single text
     * field.
     */
    fun typePassword(password: String) = compose.onNode(hasSetTextAction()).performTextReplacement(password)

    fun signIn() {
        start()
        typePassword(PASSWORD)
        compose.onNodeWithText("登录").performClick()
        // Sign-in counts as finished once the home heading 今日决策 appears.
        await("今日决策")
    }

    companion object {
        const val PASSWORD = "correct horse"
    }
}
