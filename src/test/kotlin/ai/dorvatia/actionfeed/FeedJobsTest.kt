/*
 * End-to-end checks of the three feed tabs: what each one lists, how search, the domain chip and
 * the unread toggle narrow the list, how row actions report their outcome, and how back moves
 * between detail, drawer and tabs. Tests steer outcomes through the backend (stop, failWith) and
 * Device.network. One test reads the app's SQLite file directly to confirm that the refresh filled
 * the cache.
 */
package ai.dorvatia.actionfeed

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Device

class FeedJobsTest : AppTest() {
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Limits the match to the action inside the row that has the title as an ancestor, since every
     * row shows the same action labels.
     */
    private fun rowAction(title: String, action: String) =
        compose.onNode(hasText(action) and hasClickAction() and hasAnyAncestor(hasText(title))).performClick()

    @Test
    fun eachTabListsItsViewAndOpensTheDetail() {
        signIn()
        await("播客平台调整分成")
        // A pool item does not show on the daily tab.
        assertTrue(!shown("独立开发者订阅工具"))
        tap("候选池")
        await("独立开发者订阅工具")
        assertTrue(!shown("开源模型发布新版本"))
        tap("开发")
        await("修复登录超时")
        await("Agent 询问发布时间")
        tap("修复登录超时")
        await("状态历史")
        await("详情")
    }

    @Test
    fun refreshFillsTheCacheWhichShowsStaleWhenTheServerIsDown() {
        signIn()
        await("开源模型发布新版本")
        // Opens the app's database read-only, only to count rows.
        val db = SQLiteDatabase.openDatabase(Device.app.getDatabasePath("actionfeed.db").path, null, SQLiteDatabase.OPEN_READONLY)
        // After only the daily load, three candidate rows are cached, including the pool item that
        // the daily tab hides.
        db.use { assertTrue(it.compileStatement("SELECT COUNT(*) FROM feed_item WHERE type = 'candidate'").simpleQueryForLong() == 3L) }
        backend.stop()
        tap("候选池")
        // The pool tab, which was never loaded before the backend stopped, shows the
        // offline-with-no-cache error.
        await("当前离线，且没有匹配的缓存内容。")
        tap("今日")
        await("显示的是上次缓存的内容。")
        await("开源模型发布新版本")
        // With the unread filter on, the cache is not used, so the offline error shows; the second
        // tap turns the filter off again.
        tap("未读")
        await("当前离线，且没有匹配的缓存内容。")
        tap("未读")
        await("显示的是上次缓存的内容。")
        // A search query offline gets the same error.
        compose.onNode(hasSetTextAction()).performTextReplacement("开源")
        await("当前离线，且没有匹配的缓存内容。")
    }

    @Test
    fun serverFailureWithNothingCachedShowsErrorWithRetry() {
        signIn()
        backend.failWith = 500
        tap("候选池")
        await("加载失败（500）：服务暂时不可用")
        backend.failWith = null
        tap("重试")
        await("独立开发者订阅工具")
    }

    @Test
    fun filtersReachTheServerAndNarrowTheList() {
        signIn()
        await("开源模型发布新版本")
        compose.onNode(hasSetTextAction()).performTextReplacement("播客")
        awaitGone("开源模型发布新版本")
        await("播客平台调整分成")
        compose.onNode(hasSetTextAction()).performTextReplacement("")
        await("开源模型发布新版本")
        // The first tap on the domain chip applies it and the second clears it before the tab
        // changes.
        tap("media_topic")
        awaitGone("开源模型发布新版本")
        await("播客平台调整分成")
        tap("media_topic")
        tap("开发")
        await("修复登录超时")
        tap("未读")
        awaitGone("升级依赖")
        await("修复登录超时")
        compose.onNode(hasSetTextAction()).performTextReplacement("没有这样的条目")
        await("没有符合筛选条件的条目。")
    }

    @Test
    fun listActionsShowTheirNoticeAndReload() {
        signIn()
        await("开源模型发布新版本")
        rowAction("开源模型发布新版本", "标为已读")
        await("已更新注意状态")
        // Once the item is read, its row offers 标为未读 instead.
        await("标为未读")
        rowAction("开源模型发布新版本", "加入候选池")
        await("已加入候选池")
        awaitGone("开源模型发布新版本")
        Device.network(false)
        rowAction("播客平台调整分成", "逻辑删除")
        await("当前离线，操作未提交")
        Device.network(true)
        backend.failWith = 500
        // failWith 500 makes the ignore request fail with the server message.
        rowAction("播客平台调整分成", "忽略")
        await("操作失败：服务暂时不可用")
        backend.failWith = null
        rowAction("播客平台调整分成", "逻辑删除")
        await("候选已逻辑删除")
        awaitGone("播客平台调整分成")
    }

    @Test
    fun tabsBackAndTheDrawerNavigate() {
        signIn()
        await("开源模型发布新版本")
        tap("开源模型发布新版本")
        await("为什么是现在")
        // System back from a detail returns to the tab it was opened from.
        activity.get().onBackPressedDispatcher.onBackPressed()
        await("今日决策")
        tap("播客平台调整分成")
        await("为什么是现在")
        compose.onNode(hasText("账户") and hasClickAction()).performClick()
        compose.waitForIdle()
        compose.onNodeWithText("退出登录").assertIsDisplayed()
        // With the drawer open over a detail, back closes only the drawer.
        activity.get().onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        compose.onNodeWithText("为什么是现在").assertIsDisplayed()
        compose.onNodeWithText("退出登录").assertIsNotDisplayed()
        tap("返回")
        await("今日决策")
        tap("开发")
        await("开发动态")
        activity.get().onBackPressedDispatcher.onBackPressed()
        // Back from the development tab finishes the activity instead of returning to the daily
        // tab.
        assertEquals(true, activity.get().isFinishing)
    }
}
