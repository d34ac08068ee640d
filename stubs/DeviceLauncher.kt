// Device launcher (Robolectric is the host, standing in for a phone): starts the backend stand-in
// from a seed file, then the real ActionFeedApp and MainActivity pointed at it, and drives the
// screen from a script of steps, printing the screen's visible text after each one. A `restart`
// step ends the app's process and starts it anew with its files kept. Not part of the test run:
//   tools/start.sh stubs/seed.json stubs/example-script.txt
// Steps: type LABEL = TEXT | tap TEXT | back | worker | notifications | open-notification N |
//        activities | grant notifications | allow installs | network on|off |
//        server stop|start|drop-sessions|fail STATUS|lose-responses|tamper-apk|apk FILE|ok | restart
package stubs

import ai.dorvatia.actionfeed.MainActivity
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(ParameterizedRobolectricTestRunner::class)
class DeviceLauncher(private val segment: Int) {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var activity: ActivityController<MainActivity>? = null

    @Test
    fun run() {
        if (segment == 0) backend = Device.boot(File(System.getProperty("launcher.seed", "stubs/seed.json")))
        Device.newProcess()
        Device.network(online)
        restoreFiles()
        launch(Intent(Device.app, MainActivity::class.java).setAction(Intent.ACTION_MAIN))
        show("start")
        for (step in segments()[segment]) {
            println("\n> $step")
            runCatching { step(step) }.onFailure { println("step failed: $it") }
            show(step)
        }
        saveFiles()
        if (segment == segments().lastIndex) backend?.stop()
    }

    private fun step(line: String) {
        val (verb, rest) = (line.split(' ', limit = 2) + "").let { it[0] to it[1].trim() }
        when (verb) {
            "type" -> typeInto(rest.substringBefore('=').trim(), rest.substringAfter('=').trim())
            "tap" -> tap(rest)
            "back" -> activity?.get()?.onBackPressedDispatcher?.onBackPressed()
            "worker" -> println("worker result: ${Device.runAttentionPoll()}")
            "notifications" -> notifications().forEachIndexed { index, n ->
                println("notification ${index + 1}: ${n.extras.getString("android.title")} · ${n.extras.getString("android.text")}")
            }
            "open-notification" -> {
                val intent = shadowOf(notifications()[rest.toInt() - 1].contentIntent).savedIntent
                val running = activity?.get()?.takeUnless { it.isFinishing }
                // With CLEAR_TOP and SINGLE_TOP a running activity receives the tap as a new intent.
                if (running != null) activity?.newIntent(intent) else launch(intent)
            }
            "activities" -> generateSequence { shadowOf(Device.app).nextStartedActivity }.forEach {
                println("started: ${it.action ?: ""} ${it.data ?: ""} ${it.type ?: ""} ${it.component?.className ?: ""}".trim())
            }
            "grant" -> Device.grantNotifications()
            "allow" -> {
                Device.allowInstalls()
                // As when the user comes back from the system settings: the app resumes.
                activity?.pause()?.resume()
            }
            "network" -> {
                online = rest == "on"
                Device.network(online)
            }
            "server" -> when (rest.substringBefore(' ')) {
                "stop" -> backend?.stop()
                "start" -> backend?.start(Device.port)
                "drop-sessions" -> backend?.dropSessions()
                "fail" -> backend?.failWith = rest.substringAfter(' ').toInt()
                "lose-responses" -> backend?.loseResponses = true
                "tamper-apk" -> backend?.tamperApk = true
                "apk" -> backend?.updateApk = File("target/update", rest.substringAfter(' '))
                "ok" -> backend?.apply { failWith = null; loseResponses = false; tamperApk = false }
            }
            else -> println("unknown step: $line")
        }
    }

    private fun launch(intent: Intent) {
        // As the system does, an activity that has finished is ended before the next one starts.
        activity?.takeIf { it.get().isFinishing }?.pause()?.stop()?.destroy()
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun notifications() =
        shadowOf(Device.app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun typeInto(label: String, text: String) {
        // The field is one whose own label or placeholder is the text, else the first editable node
        // at or after the label's text, in screen order.
        val nodes = screenNodes()
        val start = nodes.indexOfFirst { node -> texts(node).any { label in it } }
        val field = nodes.firstOrNull { node -> SemanticsActions.SetText in node.config && flatten(node).drop(1).any { child -> texts(child).any { label in it } } }
            ?: nodes.drop(maxOf(start, 0)).first { SemanticsActions.SetText in it.config }
        compose.onNode(SemanticsMatcher("node ${field.id}") { it.id == field.id }).performTextReplacement(text)
    }

    private fun tap(text: String) {
        val clickable = compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes()
        val node = if (clickable.isNotEmpty()) compose.onAllNodes(hasText(text) and hasClickAction())[0]
        else compose.onAllNodes(hasText(text, substring = true))[0]
        // A control below the fold is scrolled into view first, as a finger would.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Prints the visible text once the screen has settled (network answers come off the main thread). */
    private fun show(step: String) {
        var last: List<String>? = null
        var unchanged = 0
        for (attempt in 0 until 60) {
            compose.waitForIdle()
            val now = screenText()
            unchanged = if (now == last) unchanged + 1 else 0
            if (unchanged == 5) break
            last = now
            Thread.sleep(100)
        }
        val finished = activity?.get()?.isFinishing == true
        println("--- screen after: $step${if (finished) " (activity finished)" else ""}")
        if (!finished) last.orEmpty().forEach { println("  $it") }
    }

    private fun screenText(): List<String> = screenNodes().flatMap(::texts)

    /** Nodes laid out inside the window; a closed drawer sits beside it. */
    private fun screenNodes(): List<SemanticsNode> =
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
            flatten(root).filter { it.boundsInWindow.right > 0f && it.boundsInWindow.left < root.boundsInWindow.right }
        }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })

    /** The app's own files outlive a restart, as on a device; the process's memory does not. */
    private fun saveFiles() = kept.forEach { name ->
        File(deviceDir, name).deleteRecursively()
        File(Device.app.dataDir, name).takeIf { it.exists() }?.copyRecursively(File(deviceDir, name))
    }

    private fun restoreFiles() = kept.forEach { name ->
        File(deviceDir, name).takeIf { segment > 0 && it.exists() }?.copyRecursively(File(Device.app.dataDir, name), true)
    }

    companion object {
        private val kept = listOf("files", "databases", "shared_prefs")
        private val deviceDir = File("target/launcher-device")
        private var backend: BackendStandIn? = null
        private var online = true

        private fun segments(): List<List<String>> {
            val lines = File(System.getProperty("launcher.script", "stubs/example-script.txt")).readLines()
                .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            return lines.fold(listOf(listOf<String>())) { acc, line ->
                if (line == "restart") acc + listOf(listOf()) else acc.dropLast(1) + listOf(acc.last() + line)
            }
        }

        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "segment {0}")
        fun parameters(): List<Array<Any>> = segments().indices.map { arrayOf<Any>(it) }
    }
}
