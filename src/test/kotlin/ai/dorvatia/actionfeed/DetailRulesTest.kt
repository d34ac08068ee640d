/*
 * Rule checks for the detail screen and the feed repository, run without the UI. The view-model
 * tests pair FeedDetailViewModel with FakeFeedRepository and one SavedStateHandle, set the fake's
 * write result, and idle the main looper after each call so launched work finishes before the
 * asserts. The repository test builds a real DefaultFeedRepository over an in-memory Room database
 * and a transport whose detail throws whatever error is current, to check the cache fallback and
 * session expiry. The last test checks how a Candidate maps to a NativeItem.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.Clock
import ai.dorvatia.actionfeed.core.data.DefaultFeedRepository
import ai.dorvatia.actionfeed.core.data.FeedWriteResult
import ai.dorvatia.actionfeed.core.data.PurgeManager
import ai.dorvatia.actionfeed.core.data.SessionPrefs
import ai.dorvatia.actionfeed.core.data.SessionRepository
import ai.dorvatia.actionfeed.core.data.SessionState
import ai.dorvatia.actionfeed.core.data.actionFeedPrefs
import ai.dorvatia.actionfeed.core.data.db.ActionFeedDatabase
import ai.dorvatia.actionfeed.core.data.toEntity
import ai.dorvatia.actionfeed.core.model.Candidate
import ai.dorvatia.actionfeed.core.model.CandidateSourceRef
import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.core.model.toNativeItem
import ai.dorvatia.actionfeed.core.network.ApiError
import ai.dorvatia.actionfeed.core.network.FeedTransport
import ai.dorvatia.actionfeed.core.network.KeystoreAesGcm
import ai.dorvatia.actionfeed.core.network.KeystoreSessionCookieStore
import ai.dorvatia.actionfeed.core.network.NetworkModule
import ai.dorvatia.actionfeed.core.network.SessionCookieJar
import ai.dorvatia.actionfeed.core.network.SessionTransport
import ai.dorvatia.actionfeed.feature.feed.FeedDetailUiState
import ai.dorvatia.actionfeed.feature.feed.FeedDetailViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStoreStandIn
import stubs.Device

@RunWith(AndroidJUnit4::class)
class DetailRulesTest {
    private val repository = FakeFeedRepository()
    /**
     * Shared by every view model built in a test, so a draft saved by one is seen by the next, as
     * after a restore.
     */
    private val saved = SavedStateHandle()

    private fun open(type: String): FeedDetailViewModel {
        // The item id is always 1, so its key is type:1.
        repository.item = NativeItem(type, "1", "$type:1", "t", "s")
        return FeedDetailViewModel(repository, saved).also {
            it.load(type, "1")
            // load starts asynchronous work; idling the looper lets it finish, so the state is
            // Content by the time open returns.
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Casts, so a test fails here if loading left any state other than Content.
     */
    private fun FeedDetailViewModel.content() = state.value as FeedDetailUiState.Content

    private fun FeedDetailViewModel.send(result: FeedWriteResult) {
        repository.write = result
        // Each mention call appends its idempotency key to repository.keys, in call order.
        mention()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun mentionReusesItsKeyForTheSameTextUntilItSucceeds() {
        val viewModel = open("agent_reply")
        viewModel.setMentionDraft("  下周一  ")
        // An offline send and a failed send of the same text must reuse one key (keys 0 and 1) and
        // leave the draft untouched, surrounding spaces included.
        viewModel.send(FeedWriteResult.RejectedOffline)
        viewModel.send(FeedWriteResult.Failed("x"))
        assertEquals(repository.keys[0], repository.keys[1])
        assertEquals("  下周一  ", viewModel.content().replyDraft)
        viewModel.setMentionDraft("下周二")
        // Changing the text produces a new key, key 2.
        viewModel.send(FeedWriteResult.Failed("x"))
        assertNotEquals(repository.keys[1], repository.keys[2])
        // A replayed success still counts as success: it reuses key 2, clears the draft and
        // empties the saved state.
        viewModel.send(FeedWriteResult.Success(replayed = true))
        assertEquals(repository.keys[2], repository.keys[3])
        assertEquals("", viewModel.content().replyDraft)
        assertTrue(saved.keys().isEmpty())
        // A new view model over the same saved state picks up the draft that the previous one set.
        open("agent_reply").setMentionDraft("下周三")
        assertEquals("下周三", open("agent_reply").content().replyDraft)
    }

    @Test
    fun onlyAFreshSuccessReloadsAndNeverForAnAgentReply() {
        val viewModel = open("candidate")
        // Of these four results only the plain Success reloads, so with the initial load
        // detailCalls comes to 2.
        listOf(FeedWriteResult.Success(replayed = true), FeedWriteResult.Failed("x"), FeedWriteResult.RejectedOffline, FeedWriteResult.Success())
            .forEach { repository.write = it; viewModel.attention("read"); ShadowLooper.idleMainLooper() }
        assertEquals(2, repository.detailCalls)
        assertEquals("操作已提交", viewModel.content().notice)
        // Opening the reply loads once, bringing detailCalls to 3; its attention success then
        // triggers no reload.
        val reply = open("agent_reply")
        reply.attention("read")
        ShadowLooper.idleMainLooper()
        assertEquals(3, repository.detailCalls)
    }

    @Test
    fun detailFallsBackToTheCachedItemAndA401ExpiresTheSession() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val db = Room.inMemoryDatabaseBuilder(Device.app, ActionFeedDatabase::class.java).build()
        val json = NetworkModule.json()
        var error: ApiError = ApiError.Unreachable
        // Every method of this proxy fails with an exception, so a FeedTransport call other than
        // detail would end the test.
        val unused = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FeedTransport::class.java)) { _, _, _ -> error("unused") } as FeedTransport
        val transport = object : FeedTransport by unused {
            // Always throws the current error, which puts the repository's fallback under test.
            override suspend fun detail(type: String, id: String) = throw error
        }
        val prefs = SessionPrefs(Device.app.actionFeedPrefs)
        val cookieJar = SessionCookieJar(KeystoreSessionCookieStore(Device.app, KeystoreAesGcm()), BuildConfig.APP_ORIGIN)
        // Every session call also throws, so any change in session state comes from how the
        // repository handles the 401.
        val sessions = SessionRepository(object : SessionTransport {
            override suspend fun session() = throw error
            override suspend fun login(password: String) = throw error
            override suspend fun logout() = throw error
        }, prefs, PurgeManager(db, cookieJar, prefs))
        // The clock always reads 5.
        val feed = DefaultFeedRepository(transport, db, sessions, Clock { 5 }, json)
        val cached = NativeItem("agent_reply", "1", "agent_reply:1", "cached title", "s")
        // Seeds the cache with item 1 only.
        db.feedItemDao().upsertAll(listOf(cached.toEntity(1, json)))
        // When the server is unreachable and a cached row exists, the row comes back with no extra
        // entries.
        assertEquals(cached to emptyList<Any>(), feed.detail("agent_reply", "1"))
        // No row exists for id 2, so the same Unreachable instance passes through.
        assertTrue(runCatching { feed.detail("agent_reply", "2") }.exceptionOrNull() === ApiError.Unreachable)
        error = ApiError.Http(401, "unauthenticated", "gone")
        // A 401 fails even though a cached row exists, and afterwards the session is expired and
        // the development view has no cache.
        assertTrue(runCatching { feed.detail("agent_reply", "1") }.isFailure)
        assertEquals(SessionState.Unauthenticated(SessionState.Unauthenticated.Reason.SESSION_EXPIRED), sessions.state.value)
        assertNull(feed.cached(NativeView.DEVELOPMENT))
    }

    @Test
    fun candidateBecomesAnItemKeyedByItsId() {
        val ref = CandidateSourceRef("s", "r1", "rss", "collector", "tech", "2026-01-01T00:00:00Z", "2026-01-02T00:00:00Z")
        val candidate = Candidate("v1", "c9", "media_topic", "l", "标题", "一句话", "发生", emptyList(), emptyList(), "现在",
            listOf(ref, ref.copy(received_at = "later")), "reviewed", "r", "UNREVIEWED")
        val item = candidate.toNativeItem()
        // The item is keyed by the candidate id c9, and occurredAt is taken from the first source
        // ref, not from the copy.
        assertEquals(NativeItem("candidate", "c9", "candidate:c9", "标题", "一句话", "media_topic", "2026-01-02T00:00:00Z", candidate = candidate), item)
        assertTrue(item.isCandidate)
        // Without source refs, occurredAt is null.
        assertNull(candidate.copy(source_refs = emptyList()).toNativeItem().occurredAt)
    }
}
