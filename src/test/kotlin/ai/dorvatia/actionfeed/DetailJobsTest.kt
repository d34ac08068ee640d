/*
 * Exercises item detail screens end to end. A test opens a tab, taps a title and waits for the
 * sections and facts that each item type shows. Later tests steer the backend through stop,
 * failWith and loseResponses, and the device network through Device.network. They check that
 * detail falls back to cache and that candidate actions and agent replies report each write
 * outcome. open chains signIn, the tab, the title and a loaded marker, so each assertion runs
 * against a detail that has finished loading.
 */
package ai.dorvatia.actionfeed

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.Device

class DetailJobsTest : AppTest() {
    private fun open(tab: String, title: String, loaded: String) {
        signIn()
        tap(tab)
        await(title)
        tap(title)
        await(loaded)
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Scrolls the button into view and returns the node, because detail actions can sit below the
     * visible area; callers then click.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo()

    @Test
    fun candidateDetailShowsItsFactsAndSources() {
        open("今日", "开源模型发布新版本", "为什么是现在")
        listOf("产品机会", "reviewed", "本周内有决策窗口", "• 开源模型发布新版本 已被两家来源报道 · verified · 0.8",
            "• 后续进展尚不明确", "lineage lin-c1", "review receipt rcpt-c1").forEach { await(it) }
        await("加入候选池")
    }

    @Test
    fun softwareExecutionDetailIsReadOnlyWithItsHistory() {
        open("开发", "修复登录超时", "状态历史")
        listOf("awaiting_review", "dorvatia/action-feed", "#42 · https://example.invalid/issues/42", "symphony",
            "start → running · 2026-12-16T08:00:00Z", "running → awaiting_review · 2026-12-16T10:00:00Z").forEach { await(it) }
        await("只读：Native 不提供 retry / cancel / dispatch / Symphony 配置。")
        // A software execution detail offers no ignore action.
        assertEquals(0, count("忽略"))
        tap("返回")
        tap("升级依赖")
        // An execution with no transitions shows the empty-history text instead.
        await("暂无状态变更")
    }

    @Test
    fun agentReplyDetailShowsItsOriginalContext() {
        open("开发", "Agent 询问发布时间", "原始上下文")
        listOf("question", "缺少发布日期", "t-9", "可续接 · selected", "Avery · 这个版本什么时候发布？", "agent · 需要确认发布日期。")
            .forEach { await(it) }
        await("忽略")
    }

    @Test
    fun detailFallsBackToTheCacheAndAnUnknownItemShowsTheErrorWithRetry() {
        open("今日", "开源模型发布新版本", "为什么是现在")
        tap("返回")
        // With the backend down, the second item still opens, served from the cache that was
        // filled when the list loaded.
        backend.stop()
        tap("播客平台调整分成")
        await("播客平台宣布调整创作者分成比例。")
        backend.start(Device.port)
        val link = Intent(Device.app, MainActivity::class.java)
            .putExtra(AndroidAttentionNotifier.EXTRA_ITEM_TYPE, "software_execution")
            .putExtra(AndroidAttentionNotifier.EXTRA_ITEM_ID, "no-such-run")
        // Sends a notification-style intent to the running activity, pointing at an id the backend
        // does not have.
        activity.newIntent(link)
        await("条目不存在")
        // Clearing failWith does not make the item exist, so the retry shows the same error again.
        backend.failWith = null
        tap("重试")
        await("条目不存在")
    }

    @Test
    fun candidateActionsAndRoutingSubmitAndReload() {
        open("今日", "开源模型发布新版本", "为什么是现在")
        // The receipt shows once the detail has been read back; each differs from the one before.
        button("加入 Knowledge").performClick()
        await("操作已提交")
        // While offline the write is refused before any request is made.
        Device.network(false)
        button("创建 Todo").performClick()
        await("当前离线，操作未提交")
        Device.network(true)
        button("加入项目 · Newsletter").performClick()
        await("操作已提交")
        backend.failWith = 500
        button("逻辑删除").performClick()
        await("操作失败：服务暂时不可用")
        backend.failWith = null
        button("加入候选池").performClick()
        await("操作已提交")
        // After the item joins the pool, the reloaded detail no longer offers 加入候选池.
        assertEquals(0, count("加入候选池"))
    }

    @Test
    fun replyKeepsItsDraftAndReusesItsKeyAfterAFailure() {
        open("开发", "Agent 询问发布时间", "原始上下文")
        val reply = hasSetTextAction() and hasText("回复")
        compose.onNode(reply).performTextReplacement("下周一发布")
        // Recreating the activity checks that the draft survives a configuration change.
        activity.recreate()
        await("下周一发布")
        // The request is handled but its answer is lost, so the app reports a timeout and keeps
        // the draft. The second send reuses the same key and is reported as already existing.
        backend.loseResponses = true
        button("发送到原始上下文").performClick()
        await("操作失败：网关超时")
        await("下周一发布")
        backend.loseResponses = false
        button("发送到原始上下文").performClick()
        await("请求已存在，没有重复创建")
        awaitGone("下周一发布")
        // A successful send clears the draft, which leaves the send button disabled.
        compose.onNodeWithText("发送到原始上下文").assertIsNotEnabled()
    }
}
