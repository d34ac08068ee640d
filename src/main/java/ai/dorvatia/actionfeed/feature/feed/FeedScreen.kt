package ai.dorvatia.actionfeed.feature.feed

import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialSpacing
import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialTypography
import ai.dorvatia.actionfeed.core.designsystem.WeButton
import ai.dorvatia.actionfeed.core.designsystem.WeButtonTone
import ai.dorvatia.actionfeed.core.designsystem.WeEmptyState
import ai.dorvatia.actionfeed.core.designsystem.WeInlineError
import ai.dorvatia.actionfeed.core.designsystem.WeLoadingState
import ai.dorvatia.actionfeed.core.designsystem.WeReceipt
import ai.dorvatia.actionfeed.core.designsystem.WeStaleBanner
import ai.dorvatia.actionfeed.core.designsystem.WeTextField
import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.core.model.string
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * One feed view: the filters, the last write's notice, then the list, its empty state, its error
 * with retry or the loading state. A tap on an item opens its detail through [open].
 */
@Composable
fun FeedScreen(
    view: NativeView,
    open: (type: String, id: String) -> Unit,
    modifier: Modifier = Modifier,
    viewModel: FeedViewModel = hiltViewModel(),
) {
    LaunchedEffect(view) { viewModel.show(view) }
    val state by viewModel.state.collectAsStateWithLifecycle()
    val notice by viewModel.notice.collectAsStateWithLifecycle()
    // The view model is shared by the three tabs, so state of another view is not shown here.
    // The chips show the filters chosen last: those of the list shown, or those just tapped, while
    // their load runs or after it failed.
    val shown = when (val current = state) {
        is FeedUiState.Content -> current.filters.takeIf { current.view == view }
        is FeedUiState.Empty -> current.filters.takeIf { current.view == view }
        else -> null
    }
    val chosen = remember(view) { mutableStateOf(shown ?: FeedFilters()) }
    LaunchedEffect(shown) { shown?.let { chosen.value = it } }
    val filters = chosen.value
    val items = (state as? FeedUiState.Content)?.takeIf { it.view == view }?.items.orEmpty()
    Column(modifier = modifier.fillMaxSize()) {
        FilterBar(view, filters, items, viewModel) { chosen.value = it }
        notice?.let { WeReceipt(it, modifier = Modifier.padding(horizontal = WarmEditorialSpacing.space4)) }
        when (val current = state) {
            is FeedUiState.Content -> if (current.view == view) {
                if (current.stale) WeStaleBanner(message = "显示的是上次缓存的内容。", label = "缓存")
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(current.items, key = { it.itemKey }) { item ->
                        FeedRow(item, current.writesEnabled, viewModel, open)
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
            } else {
                WeLoadingState(label = "正在加载…")
            }
            is FeedUiState.Empty -> WeEmptyState(
                title = "这里暂时没有内容",
                explanation = if (current.filters == FeedFilters()) "新的条目会出现在这里。" else "没有符合筛选条件的条目。",
            )
            is FeedUiState.Error -> WeInlineError(current.message, onRetry = viewModel::refresh)
            FeedUiState.Loading -> WeLoadingState(label = "正在加载…")
        }
    }
}

@Composable
private fun FilterBar(view: NativeView, filters: FeedFilters, items: List<NativeItem>, viewModel: FeedViewModel, choose: (FeedFilters) -> Unit) {
    Column(modifier = Modifier.padding(horizontal = WarmEditorialSpacing.space4, vertical = WarmEditorialSpacing.space2)) {
        var query by rememberSaveable(view) { mutableStateOf(filters.query) }
        WeTextField(value = query, onValueChange = { query = it; viewModel.setQuery(it) }, label = "搜索")
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(WarmEditorialSpacing.space2),
        ) {
            // Domains come from the items on screen; the chosen one stays offered while it filters.
            (listOfNotNull(filters.domain) + items.mapNotNull { it.domain }).distinct().forEach { domain ->
                FilterChip(
                    selected = filters.domain == domain,
                    onClick = {
                        choose(filters.copy(domain = domain.takeIf { filters.domain != it }))
                        viewModel.setDomain(domain.takeIf { filters.domain != it })
                    },
                    label = { Text(domain) },
                )
            }
            listOf("unread" to "未读", "ignored" to "已忽略").forEach { (value, label) ->
                FilterChip(
                    selected = filters.attention == value,
                    onClick = {
                        choose(filters.copy(attention = value.takeIf { filters.attention != it }))
                        viewModel.setAttention(value.takeIf { filters.attention != it })
                    },
                    label = { Text(label) },
                )
            }
        }
    }
}

@Composable
private fun FeedRow(item: NativeItem, writesEnabled: Boolean, viewModel: FeedViewModel, open: (String, String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { open(item.type, item.id) }
            .padding(horizontal = WarmEditorialSpacing.space4, vertical = WarmEditorialSpacing.space3),
    ) {
        Text(
            listOf(artifactKindLabel(item.type), item.occurredAt?.let(::compactDate).orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
            style = WarmEditorialTypography.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(item.title, style = WarmEditorialTypography.headingS)
        Text(item.summary, style = WarmEditorialTypography.bodyM, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(WarmEditorialSpacing.space2)) {
            // The same actions as the detail: curation for candidates, attention unless read-only.
            if (item.isCandidate) {
                if (string(item.detail, "candidateState") == "UNREVIEWED") {
                    WeButton("加入候选池", { viewModel.curate(item, "CANDIDATE_POOL") }, tone = WeButtonTone.Tertiary, enabled = writesEnabled)
                }
                WeButton("逻辑删除", { viewModel.curate(item, "DELETED") }, tone = WeButtonTone.Tertiary, enabled = writesEnabled)
            }
            if (!item.isReadOnly) {
                WeButton(if (item.state.read) "标为未读" else "标为已读", {
                    viewModel.attention(item, if (item.state.read) "unread" else "read")
                }, tone = WeButtonTone.Tertiary, enabled = writesEnabled)
                WeButton(if (item.state.ignored || item.state.hidden) "恢复" else "忽略", {
                    viewModel.attention(item, if (item.state.ignored || item.state.hidden) "restore" else "ignore")
                }, tone = WeButtonTone.Tertiary, enabled = writesEnabled)
            }
        }
    }
}
