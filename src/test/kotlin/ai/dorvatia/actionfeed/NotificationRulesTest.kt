/*
 * Checks on the host, under the AndroidJUnit4 runner, which feed items earn a notification kind
 * and what revision string they carry. It also covers how planAttentionReceipts drops repeats and
 * keeps a bounded receipt list, and how AndroidAttentionNotifier moves an older unordered seen set
 * into ordered JSON receipts in shared preferences. Last, it checks which intent extras resolve to
 * a deep-link key.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.nav.AppKey
import android.content.Context
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import stubs.Device

@RunWith(AndroidJUnit4::class)
class NotificationRulesTest {
    /**
     * The detail text is parsed eagerly, so malformed JSON in a case throws here, before any rule
     * runs.
     */
    private fun item(type: String, id: String, detail: String = "{}", occurredAt: String? = null) =
        NativeItem(type, id, "$type:$id", id, "", occurredAt = occurredAt, detail = Json.parseToJsonElement(detail).jsonObject)

    private fun blocked(id: String) = item("software_execution", id, """{"state":"blocked"}""")

    @Test
    fun receiptsAreDedupedAndBoundedAndABatchPostsEachFingerprintOnce() {
        // This is 512 distinct entries plus a repeat of old1. The repeat keeps its first place, so
        // 512 old plus two new receipts make 514. The two oldest, old1 and old2, fall off, and the
        // list starts at old3. The second a and the project_change item add nothing.
        val stored = (1..512).map { "old$it" } + "old1"
        val plan = planAttentionReceipts(listOf(blocked("a"), blocked("a"), item("project_change", "p"), blocked("b")), stored, 512)
        assertEquals(listOf("a", "b"), plan.newItems.map { it.first.id })
        assertEquals(512, plan.receipts.size)
        assertEquals(listOf("old3", "old4"), plan.receipts.take(2))
        assertEquals(plan.newItems.map { it.second }, plan.receipts.takeLast(2))
        // Planning again over the returned receipts yields nothing new, so a fingerprint already
        // received is not posted twice.
        assertEquals(emptyList<Any>(), planAttentionReceipts(listOf(blocked("a")), plan.receipts).newItems)
    }

    @Test
    fun kindAndRevisionFollowTheItemsState() {
        assertEquals(listOf("awaiting_review", "blocked", "completed", null), listOf("awaiting_review", "blocked", "completed", "running")
            .map { item("software_execution", "s", """{"state":"$it"}""").notificationKind() })
        assertEquals(listOf("question", "blocked", null), listOf("question", "blocked", "reply")
            .map { item("agent_reply", "r", """{"agentResult":{"outcome":"$it"}}""").notificationKind() })
        assertNull(item("project_change", "p", """{"state":"blocked"}""").notificationKind())
        val run = item("software_execution", "s", """{"state":"blocked","pr":{"state":"open","number":"7"},"blockReason":"ci"}""")
        // The expected value reads as length-prefixed fields: blocked (7), open (4), an empty
        // field, 7 (1), another empty field and ci (2).
        assertEquals("7:blocked4:open0:1:70:2:ci", run.notificationRevision())
        // For agent_reply the revision is occurredAt as given, or empty when it is absent.
        assertEquals("2026", item("agent_reply", "r", occurredAt = "2026").notificationRevision())
        assertEquals("", item("agent_reply", "r").notificationRevision())
    }

    @Test
    fun theLegacySeenSetBecomesTheOldestReceipts() {
        Device.grantNotifications()
        val prefs = Device.app.getSharedPreferences("native_attention_receipts", Context.MODE_PRIVATE)
        // This is the fingerprint blocked("a") produces: type:id, kind and revision joined by |,
        // with five empty revision fields after blocked.
        val seen = "software_execution:a|blocked|7:blocked0:0:0:0:0:"
        prefs.edit().putStringSet("seen_fingerprints", setOf(seen, "z-legacy")).commit()
        val notifier = AndroidAttentionNotifier(Device.app)
        // Only b is new, because the legacy set already holds a's fingerprint. Afterwards the
        // legacy entries lead the ordered list and the old key is gone.
        assertEquals(1, notifier.reconcile(listOf(blocked("a"), blocked("b"))))
        val receipts = JSONArray(prefs.getString("ordered_fingerprints_v2", null))
        assertEquals(listOf(seen, "z-legacy", "software_execution:b|blocked|7:blocked0:0:0:0:0:"), List(receipts.length()) { receipts.getString(it) })
        assertFalse(prefs.contains("seen_fingerprints"))
    }

    @Test
    fun onlyDevelopmentExtrasWithAnIdDeepLink() {
        fun link(type: String?, id: String?) = Intent().apply {
            type?.let { putExtra(AndroidAttentionNotifier.EXTRA_ITEM_TYPE, it) }
            id?.let { putExtra(AndroidAttentionNotifier.EXTRA_ITEM_ID, it) }
        }.toDeepKey()
        assertEquals(AppKey.Detail("agent_reply", "r"), link("agent_reply", "r"))
        assertEquals(AppKey.Detail("project_change", "p"), link("project_change", "p"))
        // A candidate type, a blank id, or a missing type or id each give null.
        assertEquals(listOf<AppKey?>(null, null, null, null), listOf(link("candidate", "c"), link("software_execution", " "), link(null, "x"), link("agent_reply", null)))
    }
}
