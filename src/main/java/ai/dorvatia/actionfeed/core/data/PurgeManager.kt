package ai.dorvatia.actionfeed.core.data

import ai.dorvatia.actionfeed.core.data.db.ActionFeedDatabase
import ai.dorvatia.actionfeed.core.network.SessionCookieJar
import javax.inject.Inject

/** Removes everything kept for a session: the Room cache, the cookies and the session hint. */
class PurgeManager @Inject constructor(
    private val db: ActionFeedDatabase,
    private val cookieJar: SessionCookieJar,
    private val prefs: SessionPrefs,
) {
    suspend fun purge() {
        db.feedItemDao().purge()
        db.cacheMetaDao().purge()
        cookieJar.clearAll()
        prefs.clearSessionMarkers()
    }
}
