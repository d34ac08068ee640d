/*
 * Shows the detail view for one feed item, chosen by type and id, switching between loading, error
 * and content states taken from the view model. The content view stacks several optional blocks:
 * candidate review fields with curation and routing buttons, software-execution status and
 * history, agent-reply context with a reply box, and read/ignore toggles for items that are not
 * read-only. Every button calls the view model with a short action code, and the screen re-renders
 * from the state flow. Apart from scroll position, no state lives in the composables.
 */
package ai.dorvatia.actionfeed.feature.feed

import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialSpacing
import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialTheme
import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialTypography
import ai.dorvatia.actionfeed.core.designsystem.WeButton
import ai.dorvatia.actionfeed.core.designsystem.WeButtonTone
import ai.dorvatia.actionfeed.core.designsystem.WeInlineError
import ai.dorvatia.actionfeed.core.designsystem.WeLoadingState
import ai.dorvatia.actionfeed.core.designsystem.WeReceipt
import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.objectValue
import ai.dorvatia.actionfeed.core.model.string

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.ColumnScope

import kotlinx.serialization.json.JsonObject

@Composable
fun FeedDetailScreen(type: String, id: String, modifier: Modifier = Modifier, viewModel: FeedDetailViewModel = hiltViewModel()) {
    // Keyed on type and id, so recomposition does not reload, while moving to a different item
    // cancels the old effect and loads again.
    LaunchedEffect(type, id) { viewModel.load(type, id) }
    // Collection pauses while the lifecycle is below STARTED, so background screens do not consume
    // updates.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Binding the delegated state to a local val lets the Error and Content branches smart-cast
    // it.
    when (val current = state) {
        FeedDetailUiState.Loading -> WeLoadingState(label = "正在打开详情…")
        is FeedDetailUiState.Error -> WeInlineError(current.message, onRetry = viewModel::retry)
        is FeedDetailUiState.Content -> DetailContent(current, viewModel, modifier)
    }
}

@Composable
private fun DetailContent(
    state: FeedDetailUiState.Content,
    viewModel: FeedDetailViewModel,
    modifier: Modifier,
) {
    val item = state.item
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(WarmEditorialSpacing.pageMargin),
        verticalArrangement = Arrangement.spacedBy(WarmEditorialSpacing.space3),
    ) {
        // The receipt shows only when the state carries a notice, and its detail line says the
        // server read-back stays authoritative.
        state.notice?.let { WeReceipt(it, detail = "当前详情仍以服务器读回为准。") }
        Text(item.title, style = WarmEditorialTypography.headingL)
        Text(item.summary, style = WarmEditorialTypography.bodyL, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // The candidate block appears whenever a candidate exists, whatever the item type, so it
        // can show alongside the type-specific blocks below.
        item.candidate?.let { candidate ->
            LabelValue("领域", if (candidate.domain == "media_topic") "媒体选题" else "产品机会")
            LabelValue("审核", candidate.review_status)
            LabelValue("发生了什么", candidate.what_happened)
            LabelValue("为什么是现在", candidate.why_now)
            Section("证据事实") {
                // Each fact renders as one bullet joining claim, evidence status and confidence.
                candidate.facts.forEach { Text("• ${it.claim} · ${it.evidence_status} · ${it.confidence}") }
            }
            Section("不确定性") { candidate.uncertainties.forEach { Text("• $it") } }
            Section("来源与溯源") {
                candidate.source_refs.forEach { ref ->
                    Text("${ref.collector} · ${ref.source}\nrevision ${ref.revision}\nobserved ${ref.observed_at}")
                }
                Text("lineage ${candidate.lineage_id}", style = WarmEditorialTypography.caption)
                Text("review receipt ${candidate.review_receipt}", style = WarmEditorialTypography.caption)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(WarmEditorialSpacing.space2), verticalAlignment = Alignment.Top) {
                // "Add to candidate pool" is offered only in the UNREVIEWED state, while logical
                // delete is always offered for a candidate.
                if (candidate.state == "UNREVIEWED") WeButton("加入候选池", { viewModel.curate("CANDIDATE_POOL") })
                WeButton("逻辑删除", { viewModel.curate("DELETED") }, tone = WeButtonTone.Secondary)
            }
            Section("路由") {
                Row(horizontalArrangement = Arrangement.spacedBy(WarmEditorialSpacing.space2)) {
                    WeButton("加入 Knowledge", { viewModel.route("add_knowledge") }, tone = WeButtonTone.Secondary)
                    WeButton("创建 Todo", { viewModel.route("add_todo") }, tone = WeButtonTone.Secondary)
                }
                // One tertiary button per project, passing that project's id as the second
                // argument to route.
                state.projects.forEach { project ->
                    WeButton("加入项目 · ${project.name}", { viewModel.route("link_project", project.id) }, tone = WeButtonTone.Tertiary)
                }
            }
        }

        // Type matching uses exact strings, so other types show only the shared blocks.
        if (item.type == "software_execution") SoftwareDetail(item, state.history)
        if (item.type == "agent_reply") {
            val agentResult = objectValue(item.detail, "agentResult")
            // The outcome falls back to "reply" when agentResult is missing or has no outcome.
            LabelValue("Agent 结果", agentResult?.let { string(it, "outcome") } ?: "reply")
            agentResult?.let { string(it, "reason") }?.let { LabelValue("原因", it) }
            LabelValue("原始 Thread", string(item.detail, "threadId") ?: "不可用")
            state.context?.let { context ->
                Section("原始上下文") {
                    LabelValue("Project", context.projectId ?: "不可用")
                    // Thread id is preferred, then the locator, then the unavailable placeholder.
                    LabelValue("Thread", context.threadId ?: context.threadLocator ?: "不可用")
                    LabelValue("上下文状态", if (context.available) "可续接 · ${context.selectionStatus}" else "不可续接")
                    context.unavailableReason?.let { Text(it, color = WarmEditorialTheme.palette.warning) }
                    // Author falls back from author.displayName to authorKind to a generic context
                    // label.
                    context.messages.forEach { message ->
                        val author = objectValue(message, "author")?.let { string(it, "displayName") }
                            ?: string(message, "authorKind") ?: "上下文"
                        // return@forEach skips a message with neither content nor excerpt and
                        // moves on to the next one, rather than leaving the composable.
                        val body = string(message, "content") ?: string(message, "excerpt") ?: return@forEach
                        Text("$author · $body", style = WarmEditorialTypography.bodyM)
                    }
                }
            }
            OutlinedTextField(
                value = state.replyDraft,
                onValueChange = viewModel::setMentionDraft,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.mentionSubmitting,
                label = { Text("回复") },
            )
            WeButton(
                text = if (state.mentionSubmitting) "正在发送…" else "发送到原始上下文",
                onClick = viewModel::mention,
                enabled = state.replyDraft.isNotBlank() && !state.mentionSubmitting,
            )
        }

        // Read-only items get no attention actions at all.
        if (!item.isReadOnly) {
            Row(horizontalArrangement = Arrangement.spacedBy(WarmEditorialSpacing.space2), verticalAlignment = Alignment.Top) {
                // The label and the action code come from the same flag. For example, read=true
                // shows "mark unread" and sends "unread".
                WeButton(if (item.state.read) "标为未读" else "标为已读", {
                    viewModel.attention(if (item.state.read) "unread" else "read")
                }, tone = WeButtonTone.Secondary)
                // Either ignored or hidden counts as suppressed, so both offer "restore".
                // Otherwise the button sends "ignore".
                WeButton(if (item.state.ignored || item.state.hidden) "恢复" else "忽略", {
                    viewModel.attention(if (item.state.ignored || item.state.hidden) "restore" else "ignore")
                }, tone = WeButtonTone.Secondary)
            }
        }
        // Trailing space keeps the last control clear of the scroll end.
        Spacer(Modifier.height(WarmEditorialSpacing.space8))
    }
}

/**
 * Reads software-execution fields from the item's detail JSON, with a text fallback for each
 * missing field, and lists the state transitions passed in from the content state.
 */
@Composable
private fun SoftwareDetail(item: NativeItem, history: List<JsonObject>) {
    LabelValue("状态", string(item.detail, "state") ?: "unknown")
    LabelValue("Repository", string(item.detail, "canonicalRepository") ?: "unknown")
    // The issue row appears only when an issue object exists. A missing number shows "?" and a
    // missing url shows empty.
    objectValue(item.detail, "issue")?.let { LabelValue("Issue", "#${string(it, "number") ?: "?"} · ${string(it, "url").orEmpty()}") }
    LabelValue("Runner", string(item.detail, "runner") ?: "unknown")
    // The PR state defaults to "no_pr", and the head sha is blank when absent.
    objectValue(item.detail, "pr")?.let {
        LabelValue(
            "PR",
            "${string(it, "state") ?: "no_pr"} · ${string(it, "url").orEmpty()}\nhead ${string(it, "headSha") ?: ""}",
        )
    }
    // The block reason row is shown only when the field is present.
    string(item.detail, "blockReason")?.let { LabelValue("阻塞原因", it) }
    Section("状态历史") {
        // An empty history shows a placeholder, and the loop below then draws nothing.
        if (history.isEmpty()) Text("暂无状态变更")
        // A transition with no fromState is shown as starting from "start".
        history.forEach { row ->
            Text("${string(row, "fromState") ?: "start"} → ${string(row, "toState") ?: "?"} · ${string(row, "ownerObservedAt").orEmpty()}")
        }
    }
    // This caption states that the native client offers no retry, cancel, dispatch or
    // configuration here.
    Text("只读：Native 不提供 retry / cancel / dispatch / Symphony 配置。", style = WarmEditorialTypography.caption)
}

/**
 * Stacks a label-styled caption above its value.
 */
@Composable
private fun LabelValue(label: String, value: String) = Column {
    Text(label, style = WarmEditorialTypography.label)
    Text(value, style = WarmEditorialTypography.bodyM)
}

/**
 * Puts a heading above the content with tight spacing. The ColumnScope receiver lets callers use
 * column modifiers inside the content.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) = Column(verticalArrangement = Arrangement.spacedBy(WarmEditorialSpacing.space1)) {
    Text(title, style = WarmEditorialTypography.headingS)
    content()
}
