/*
 * Reads the two notification extras into a detail key; a missing extra, a type outside the three
 * listed, or a blank id gives null.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.nav.AppKey
import android.content.Intent

internal fun Intent.toDeepKey(): AppKey? {
    val type = getStringExtra(AndroidAttentionNotifier.EXTRA_ITEM_TYPE) ?: return null
    val id = getStringExtra(AndroidAttentionNotifier.EXTRA_ITEM_ID) ?: return null
    return if (type in setOf("software_execution", "agent_reply", "project_change") && id.isNotBlank()) {
        AppKey.Detail(type, id)
    } else {
        null
    }
}
