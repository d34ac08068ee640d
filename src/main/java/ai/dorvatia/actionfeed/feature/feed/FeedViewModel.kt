/*
 * Holds the feed screen's UI state for the selected view and filters. Each view change, filter
 * change, refresh or finished write calls load(). load() cancels any running load, may show the
 * cached snapshot, then fetches a fresh one and publishes Loading, Empty, Content or Error to
 * state. Write actions report their outcome through notice, then reload.
 */
package ai.dorvatia.actionfeed.feature.feed

import ai.dorvatia.actionfeed.core.data.AttentionNotifier
import ai.dorvatia.actionfeed.core.data.FeedRepository
import ai.dorvatia.actionfeed.core.data.FeedSnapshot
import ai.dorvatia.actionfeed.core.data.FeedWriteResult
import ai.dorvatia.actionfeed.core.data.Freshness
import ai.dorvatia.actionfeed.core.model.NativeItem
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.core.network.ApiError
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class FeedViewModel @Inject constructor(
    private val repository: FeedRepository,
    private val notifier: AttentionNotifier,
) : ViewModel() {

    private val mutableState = MutableStateFlow<FeedUiState>(FeedUiState.Loading)
    val state: StateFlow<FeedUiState> = mutableState.asStateFlow()

    private val mutableNotice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = mutableNotice.asStateFlow()

    private var view = NativeView.DAILY
    private var filters = FeedFilters()
    private var loadJob: Job? = null

    /**
     * Choosing a different view resets all filters. Choosing the current view again keeps them and
     * only reloads.
     */
    fun show(next: NativeView) {
        if (view != next) {
            filters = FeedFilters()
        }
        view = next
        load()
    }

    fun setQuery(value: String) {
        // The query is capped at 200 characters but stored untrimmed. A query of only spaces
        // counts as an active filter, yet load() sends it as null.
        filters = filters.copy(query = value.take(200))
        load()
    }

    fun setDomain(value: String?) {
        filters = filters.copy(domain = value)
        load()
    }

    fun setAttention(value: String?) {
        filters = filters.copy(attention = value)
        load()
    }

    fun refresh() = load()

    fun attention(item: NativeItem, action: String) {
        write("已更新注意状态") { repository.attention(item, action) }
    }

    fun curate(item: NativeItem, state: String) {
        write(if (state == "DELETED") "候选已逻辑删除" else "已加入候选池") {
            repository.curate(item.id, state)
        }
    }

    /**
     * Each write gets its own coroutine, and load() never cancels it. A replayed success adds a
     * suffix to the success text. The reload afterwards makes the screen show the written state.
     */
    private fun write(success: String, block: suspend () -> FeedWriteResult) {
        viewModelScope.launch {
            val result = block()
            mutableNotice.value = when (result) {
                is FeedWriteResult.Success -> success + if (result.replayed) "（已是该状态）" else ""
                FeedWriteResult.RejectedOffline -> "当前离线，操作未提交"
                is FeedWriteResult.Failed -> "操作失败：${result.message}"
            }
            load()
        }
    }

    private fun load() {
        // Cancelling the previous load means only the latest request can publish, so an older,
        // slower response cannot overwrite newer filters.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            var cached: FeedSnapshot? = null
            try {
                cached = repository.cached(view)
                // Cached content is only shown while no filter is active.
                if (cached != null && filters == FeedFilters()) {
                    publish(cached)
                } else {
                    mutableState.value = FeedUiState.Loading
                }
                val fresh = repository.refresh(
                    view = view,
                    query = filters.query.trim().ifEmpty { null },
                    domain = filters.domain,
                    attention = filters.attention,
                )
                // The notifier only sees items from a successful DEVELOPMENT refresh, never cached
                // items.
                if (view == NativeView.DEVELOPMENT) notifier.reconcile(fresh.items)
                publish(fresh)
            } catch (error: ApiError) {
                // If the unfiltered cache was already published, a failed refresh leaves that
                // content on screen. Filtered loads, and loads where cached() itself threw, show
                // the error instead.
                if (cached == null || filters != FeedFilters()) {
                    mutableState.value = FeedUiState.Error(uiMessage(error))
                }
            }
        }
    }

    private fun publish(snapshot: FeedSnapshot) {
        // An empty snapshot becomes Empty even when it is stale.
        mutableState.value = if (snapshot.items.isEmpty()) {
            FeedUiState.Empty(view, filters)
        } else {
            // The stale flag is true only for Freshness.STALE, and the last argument is always
            // true.
            FeedUiState.Content(
                view,
                snapshot.items,
                filters,
                snapshot.freshness == Freshness.STALE,
                true,
            )
        }
    }

    /**
     * Offline, timeout and unreachable errors all share one message.
     */
    private fun uiMessage(error: ApiError): String = when (error) {
        ApiError.Offline, ApiError.Timeout, ApiError.Unreachable -> "当前离线，且没有匹配的缓存内容。"
        is ApiError.Http -> "加载失败（${error.status}）：${error.message}"
        is ApiError.SchemaDrift -> "服务响应与 Native 契约不一致。"
    }
}
