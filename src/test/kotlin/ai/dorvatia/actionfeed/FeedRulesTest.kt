/*
 * Rule checks for the feed list below the UI: which items each view keeps, how the Room DAO prunes
 * rows, and how FeedViewModel turns cached and refreshed snapshots and failures into states and
 * notices. The last test checks which navigation keys are roots. The view model runs against
 * FakeFeedRepository and an AttentionNotifier that records each batch it is asked to reconcile.
 * settle idles the main looper after each call, so launched work finishes before the state is
 * read.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.AttentionNotifier
import ai.dorvatia.actionfeed.core.data.FeedSnapshot
import ai.dorvatia.actionfeed.core.data.FeedWriteResult
import ai.dorvatia.actionfeed.core.data.Freshness
import ai.dorvatia.actionfeed.core.data.db.ActionFeedDatabase
import ai.dorvatia.actionfeed.core.data.db.FeedItemEntity
import ai.dorvatia.actionfeed.core.data.filterFor
import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.core.network.ApiError
import ai.dorvatia.actionfeed.feature.feed.FeedUiState
import ai.dorvatia.actionfeed.feature.feed.FeedViewModel
import ai.dorvatia.actionfeed.nav.AppKey
import ai.dorvatia.actionfeed.nav.isRoot
import ai.dorvatia.actionfeed.nav.rootKey
import androidx.room.Room
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import stubs.Device

@RunWith(AndroidJUnit4::class)
class FeedRulesTest {
    /**
     * The id doubles as the title, and detail holds candidateState only when one is given.
     */
    private fun item(type: String, id: String, candidateState: String? = null) = NativeItem(
        type = type, id = id, itemKey = "$type:$id", title = id, summary = "",
        detail = JsonObject(listOfNotNull(candidateState?.let { "candidateState" to JsonPrimitive(it) }).toMap()),
    )

    private val reconciled = mutableListOf<List<NativeItem>>()
    private val repository = FakeFeedRepository()
    private val viewModel = FeedViewModel(repository, object : AttentionNotifier {
        // Records each batch and reports its size.
        override fun reconcile(items: List<NativeItem>) = items.size.also { reconciled += items }
    })

    private fun settle() = ShadowLooper.idleMainLooper()

    @Test
    fun eachViewKeepsItsOwnItems() {
        val items = listOf(
            item("candidate", "a", "UNREVIEWED"), item("candidate", "b", "CANDIDATE_POOL"), item("candidate", "c", "DELETED"),
            item("software_execution", "d"), item("agent_reply", "e"), item("project_change", "f"), item("html_preview", "g"),
        )
        // Daily keeps only UNREVIEWED candidates and the pool only CANDIDATE_POOL ones, so the
        // DELETED candidate appears in neither.
        assertEquals(listOf("a"), items.filterFor(NativeView.DAILY).map { it.id })
        assertEquals(listOf("b"), items.filterFor(NativeView.CANDIDATE_POOL).map { it.id })
        // Development keeps execution, reply and project-change items in their order and drops
        // html_preview.
        assertEquals(listOf("d", "e", "f"), items.filterFor(NativeView.DEVELOPMENT).map { it.id })
    }

    @Test
    fun pruneKeepsTheNewestFetchedRows() = runBlocking {
        val dao = Room.inMemoryDatabaseBuilder(Device.app, ActionFeedDatabase::class.java).build().feedItemDao()
        // Row k1 to k5 get the last field 1 to 5 while their date strings run backwards, so
        // keeping k3 to k5 shows that pruning goes by the last field and not by the date.
        dao.upsertAll((1..5).map { FeedItemEntity("k$it", "candidate", null, "{}", "2026-01-0${6 - it}", it.toLong()) })
        dao.pruneToNewest(3)
        assertEquals(listOf("k3", "k4", "k5"), dao.all().map { it.itemKey }.sorted())
    }

    @Test
    fun cacheShowsStaleAndAFailedRefreshKeepsIt() {
        repository.cached = FeedSnapshot(listOf(item("agent_reply", "cached")), Freshness.STALE, 1)
        viewModel.show(NativeView.DEVELOPMENT)
        settle()
        val state = viewModel.state.value as FeedUiState.Content
        assertTrue(state.stale)
        assertEquals(listOf("cached"), state.items.map { it.id })
        // A stale cached snapshot is shown without any reconciliation.
        assertTrue(reconciled.isEmpty())
        repository.refresh = { FeedSnapshot(listOf(item("agent_reply", "fresh")), Freshness.FRESH, 2) }
        viewModel.refresh()
        settle()
        assertFalse((viewModel.state.value as FeedUiState.Content).stale)
        // Only the batch from the fresh refresh is reconciled, and only once.
        assertEquals(listOf(listOf("fresh")), reconciled.map { batch -> batch.map { it.id } })
    }

    @Test
    fun errorShowsOnlyWhenNothingUnfilteredWasShown() {
        viewModel.show(NativeView.DAILY)
        settle()
        // With no cache and the default refresh throwing Unreachable, the view shows the offline
        // error.
        assertEquals(FeedUiState.Error("当前离线，且没有匹配的缓存内容。"), viewModel.state.value)
        repository.cached = FeedSnapshot(listOf(item("candidate", "a", "UNREVIEWED")), Freshness.STALE, 1)
        repository.refresh = { throw ApiError.Http(503, "server_error", "维护中") }
        // With a query set, the cached snapshot does not count, so the 503 shows together with its
        // message.
        viewModel.setQuery("x")
        settle()
        assertEquals(FeedUiState.Error("加载失败（503）：维护中"), viewModel.state.value)
        repository.refresh = { throw ApiError.SchemaDrift("drift") }
        viewModel.setQuery("")
        settle()
        // Once the filter is cleared, the cached items are shown and the schema-drift failure does
        // not replace them.
        assertTrue(viewModel.state.value is FeedUiState.Content)
    }

    @Test
    fun writesNoticeTheirResult() {
        val target = item("candidate", "a", "UNREVIEWED")
        val cases = listOf(
            FeedWriteResult.Success(replayed = true) to "已更新注意状态（已是该状态）",
            FeedWriteResult.RejectedOffline to "当前离线，操作未提交",
            FeedWriteResult.Failed("坏了") to "操作失败：坏了",
        )
        cases.forEach { (result, notice) ->
            repository.write = result
            viewModel.attention(target, "read")
            settle()
            assertEquals(notice, viewModel.notice.value)
        }
        repository.write = FeedWriteResult.Success()
        // After a successful curate, the notice depends on the target state.
        viewModel.curate(target, "DELETED")
        settle()
        assertEquals("候选已逻辑删除", viewModel.notice.value)
        viewModel.curate(target, "CANDIDATE_POOL")
        settle()
        assertEquals("已加入候选池", viewModel.notice.value)
    }

    @Test
    fun detailsBelongToTheirRootTab() {
        // Candidate details belong under the pool tab; any other type, even an unknown one,
        // belongs under development.
        assertEquals(AppKey.CandidatePool, AppKey.Detail("candidate", "a").rootKey())
        assertEquals(AppKey.Development, AppKey.Detail("agent_reply", "b").rootKey())
        assertEquals(AppKey.Development, AppKey.Detail("unknown", "c").rootKey())
        assertEquals(AppKey.Daily, AppKey.Daily.rootKey())
        // Only the three tabs are roots; Detail and Login are not.
        assertEquals(listOf(true, true, true, false, false),
            listOf(AppKey.Daily, AppKey.CandidatePool, AppKey.Development, AppKey.Detail("x", "y"), AppKey.Login).map { it.isRoot() })
    }
}
