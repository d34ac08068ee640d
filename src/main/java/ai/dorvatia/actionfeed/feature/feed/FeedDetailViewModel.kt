/*
 * Loads one feed item's detail into a state flow and sends the screen's writes (curate, attention,
 * route, mention) through the repository, turning each write result into a notice string. load
 * publishes Loading, then Content or Error, and the update-based writes call it again after a
 * fresh submit. Mention drafts and the pending idempotency key live in the SavedStateHandle,
 * tagged with the item key, so they survive recreation and are used only for the same item.
 */
package ai.dorvatia.actionfeed.feature.feed

import ai.dorvatia.actionfeed.core.data.FeedRepository
import ai.dorvatia.actionfeed.core.data.FeedWriteResult
import ai.dorvatia.actionfeed.core.network.ApiError
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class FeedDetailViewModel @Inject constructor(
    private val repository: FeedRepository,
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    private val mutableState = MutableStateFlow<FeedDetailUiState>(FeedDetailUiState.Loading)
    val state: StateFlow<FeedDetailUiState> = mutableState.asStateFlow()
    /**
     * type and id stay empty until load runs; retry before then calls load with empty strings.
     */
    private var type = ""
    private var id = ""

    fun load(type: String, id: String) {
        this.type = type
        this.id = id
        viewModelScope.launch {
            // A reload after a write keeps that write's receipt above the server's read-back.
            val notice = (mutableState.value as? FeedDetailUiState.Content)?.notice
            mutableState.value = FeedDetailUiState.Loading
            mutableState.value = try {
                val (item, history) = repository.detail(type, id)
                // Failures fetching projects or reply context fall back to an empty list or null
                // rather than an Error state. A saved draft is restored only when it was saved for
                // this item's key.
                FeedDetailUiState.Content(
                    item = item,
                    history = history,
                    projects = if (item.isCandidate) runCatching { repository.projects() }.getOrDefault(emptyList()) else emptyList(),
                    context = if (item.type == "agent_reply") runCatching { repository.context(type, id) }.getOrNull() else null,
                    notice = notice,
                    replyDraft = savedMentionDraft(item.itemKey).orEmpty(),
                )
            } catch (error: ApiError) {
                // Only ApiError is turned into an Error state, with a fixed message when it has
                // none.
                FeedDetailUiState.Error(error.message ?: "详情加载失败")
            }
        }
    }

    fun retry() = load(type, id)
    fun curate(target: String) = update { repository.curate(it.item.id, target) }
    fun attention(action: String) = update { repository.attention(it.item, action) }
    fun setMentionDraft(value: String) {
        val current = mutableState.value as? FeedDetailUiState.Content ?: return
        // Edits are ignored while a mention is in flight, so the draft cannot diverge from the
        // content being sent.
        if (current.mentionSubmitting) return
        // Input is capped, so a 4500-character paste keeps only its first 4000 characters.
        val bounded = value.take(4000)
        // The item key is stored with the draft so savedMentionDraft can reject a draft from
        // another item.
        savedStateHandle[KEY_DRAFT_ITEM] = current.item.itemKey
        savedStateHandle[KEY_DRAFT] = bounded
        mutableState.value = current.copy(replyDraft = bounded)
    }

    fun mention() {
        val current = mutableState.value as? FeedDetailUiState.Content ?: return
        val content = current.replyDraft.trim()
        if (content.isBlank() || current.mentionSubmitting) return
        val itemKey = current.item.itemKey
        // Reuse the pending idempotency key when the same content is resubmitted for the same item
        val idempotencyKey = if (
            savedStateHandle.get<String>(KEY_PENDING_ITEM) == itemKey &&
            savedStateHandle.get<String>(KEY_PENDING_CONTENT) == content
        ) {
            savedStateHandle.get<String>(KEY_PENDING_KEY)
        } else {
            null
        } ?: UUID.randomUUID().toString().also {
            savedStateHandle[KEY_PENDING_ITEM] = itemKey
            savedStateHandle[KEY_PENDING_CONTENT] = content
            savedStateHandle[KEY_PENDING_KEY] = it
        }
        mutableState.value = current.copy(mentionSubmitting = true)
        viewModelScope.launch {
            val result = repository.mention(current.item, content, idempotencyKey)
            val notice = result.notice()
            if (result is FeedWriteResult.Success) {
                // Clearing only on success keeps the pending key after a failure, so a retry of
                // the same text sends the same key.
                clearMentionOperation()
                mutableState.value = current.copy(notice = notice, mentionSubmitting = false, replyDraft = "")
            } else {
                mutableState.value = current.copy(notice = notice, mentionSubmitting = false)
            }
        }
    }

    fun route(action: String, projectId: String? = null) {
        // Unlike mention, each route call gets a new key, so a repeated tap is a new request.
        update { repository.transform(it.item, action, UUID.randomUUID().toString(), projectId) }
    }

    private fun update(block: suspend (FeedDetailUiState.Content) -> FeedWriteResult) {
        val current = mutableState.value as? FeedDetailUiState.Content ?: return
        viewModelScope.launch {
            val notice = block(current).notice()
            mutableState.value = current.copy(notice = notice)
            // Only a fresh submit triggers a reload, so replayed or failed writes do not. Agent
            // reply items keep their current state, and a reload keeps the notice through load's
            // carry-over.
            if (notice == "操作已提交" && current.item.type != "agent_reply") load(type, id)
        }
    }

    /**
     * Returns null when the saved draft was written for a different item key.
     */
    private fun savedMentionDraft(itemKey: String): String? =
        savedStateHandle.get<String>(KEY_DRAFT)?.takeIf { savedStateHandle.get<String>(KEY_DRAFT_ITEM) == itemKey }

    private fun clearMentionOperation() {
        listOf(KEY_DRAFT_ITEM, KEY_DRAFT, KEY_PENDING_ITEM, KEY_PENDING_CONTENT, KEY_PENDING_KEY)
            .forEach { savedStateHandle.remove<Any>(it) }
    }

    private companion object {
        const val KEY_DRAFT_ITEM = "agent_mention_draft_item"
        const val KEY_DRAFT = "agent_mention_draft"
        const val KEY_PENDING_ITEM = "agent_mention_pending_item"
        const val KEY_PENDING_CONTENT = "agent_mention_pending_content"
        const val KEY_PENDING_KEY = "agent_mention_pending_key"
    }

    private fun FeedWriteResult.notice(): String = when (this) {
        is FeedWriteResult.Success -> if (replayed) "请求已存在，没有重复创建" else "操作已提交"
        FeedWriteResult.RejectedOffline -> "当前离线，操作未提交"
        is FeedWriteResult.Failed -> "操作失败：$message"
    }
}
