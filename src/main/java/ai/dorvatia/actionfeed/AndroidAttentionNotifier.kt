/*
 * Turns feed items into system notifications, posting only those whose fingerprint has not been
 * recorded before. reconcile checks the permission, creates the channel, reads the stored receipt
 * log, asks planAttentionReceipts which items are new and what the trimmed log should be, commits
 * that log, and only then posts. Receipts sit in private shared preferences as a JSON array,
 * oldest first. A legacy string set is read only while the array is absent and is removed by the
 * first write. Each notification opens MainActivity with the item's type and id as extras.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.AttentionNotifier
import ai.dorvatia.actionfeed.core.model.NativeItem
import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray

/**
 * Posts notifications for items that newly need user attention. Deduplicates by
 * a stable fingerprint so the same blocked/question item does not re-notify.
 */
@Singleton
class AndroidAttentionNotifier @Inject constructor(
    @ApplicationContext private val context: Context,
) : AttentionNotifier {

    private val preferences: SharedPreferences = context.getSharedPreferences(
        "native_attention_receipts",
        Context.MODE_PRIVATE,
    )
    private val manager: NotificationManager =
        context.getSystemService(NotificationManager::class.java)

    /**
     * Synchronized so two overlapping calls cannot both read the same log and post the same item
     * twice.
     */
    @Synchronized
    override fun reconcile(items: List<NativeItem>): Int {
        // Nothing is recorded while permission is denied, so items seen during that time still
        // notify once it is granted.
        if (!hasPermission()) return 0
        ensureChannel()
        val plan = planAttentionReceipts(items, readReceipts(), MAX_RECEIPTS)
        // The return value is the number posted: 0 when denied, when nothing is new, or when the
        // write fails.
        if (plan.newItems.isEmpty()) return 0
        // Persist the bounded receipt log before posting. If this write fails,
        // the items remain eligible for a later retry instead of emitting a
        // duplicate notification on every poll.
        if (!writeReceipts(plan.receipts)) return 0
        for ((item, fingerprint) in plan.newItems) {
            val notification = notification(item, fingerprint)
            // The id comes from the fingerprint's hash, the same value used as the PendingIntent
            // request code in notification().
            manager.notify(fingerprint.hashCode(), notification)
        }
        return plan.newItems.size
    }

    /**
     * Prefers the ordered JSON log and falls back to the legacy set only when no log exists. The
     * set has no order, so it is sorted to give a fixed sequence before the planner applies its
     * cap.
     */
    private fun readReceipts(): List<String> {
        val ordered = preferences.getString(KEY_RECEIPTS, null)
        if (ordered != null) {
            // Unparseable JSON yields an empty log instead of throwing, and then every fingerprint
            // counts as new on this pass.
            return runCatching {
                val array = JSONArray(ordered)
                List(array.length()) { index -> array.getString(index) }
            }.getOrDefault(emptyList())
        }
        // One-way migration from the legacy unordered set, kept as the oldest
        // stable boundary rather than re-notifying the whole persisted feed.
        return preferences.getStringSet(KEY_SEEN_LEGACY, emptySet())
            .orEmpty()
            .sorted()
    }

    /**
     * commit writes synchronously and reports success, which reconcile checks before posting;
     * removing the legacy key in the same edit ends the migration.
     */
    private fun writeReceipts(receipts: List<String>): Boolean {
        val array = JSONArray().apply { receipts.forEach { put(it) } }
        return preferences.edit()
            .putString(KEY_RECEIPTS, array.toString())
            .remove(KEY_SEEN_LEGACY)
            .commit()
    }

    private fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Runs on every reconcile; re-creating a channel with an existing id does not reset the
     * importance the user chose.
     */
    private fun ensureChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "需要 Avery 注意",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        manager.createNotificationChannel(channel)
    }

    private fun notification(item: NativeItem, fingerprint: String): Notification {
        // An unknown kind still gets a generic title; only "blocked" also looks at the item type.
        val text = when (item.notificationKind()) {
            "blocked" -> if (item.type == "agent_reply") "Agent 回复被阻塞" else "开发工作被阻塞"
            "awaiting_review" -> "开发工作等待 Review"
            "completed" -> "开发工作已完成"
            "question" -> "Agent 有一个问题"
            else -> "Action Feed 需要注意"
        }
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top receives this in
        // onNewIntent instead of a new instance starting.
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_ITEM_TYPE, item.type)
            .putExtra(EXTRA_ITEM_ID, item.id)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // A distinct request code per fingerprint keeps one item's PendingIntent from overwriting
        // another's extras; UPDATE_CURRENT refreshes the extras when the code matches.
        val pending = PendingIntent.getActivity(
            context,
            fingerprint.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle(text)
            .setContentText("点按打开对应的 Native 详情。")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        const val EXTRA_ITEM_TYPE = "native_item_type"
        const val EXTRA_ITEM_ID = "native_item_id"

        private const val CHANNEL_ID = "action_feed_attention_v1"
        private const val KEY_RECEIPTS = "ordered_fingerprints_v2"
        private const val KEY_SEEN_LEGACY = "seen_fingerprints"
        /**
         * Upper bound on stored fingerprints; beyond it the oldest are dropped.
         */
        private const val MAX_RECEIPTS = 512
    }
}
