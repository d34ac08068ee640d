package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.AppUpdateRepository
import ai.dorvatia.actionfeed.core.data.AppUpdateUiState
import ai.dorvatia.actionfeed.core.data.AttentionNotifier
import ai.dorvatia.actionfeed.core.data.FeedRepository
import ai.dorvatia.actionfeed.core.data.SessionPrefs
import ai.dorvatia.actionfeed.core.data.SessionRepository
import ai.dorvatia.actionfeed.core.data.SessionState
import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialThemeChoice
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.core.network.ApiError
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The shell's state: the session (bootstrapped on creation), the chosen theme and the app update.
 * Whenever the session turns authenticated, the Development view is refreshed and reconciled with
 * the notifier, as the periodic attention poll does.
 */
@HiltViewModel
class RootViewModel @Inject constructor(
    private val sessions: SessionRepository,
    private val prefs: SessionPrefs,
    private val repository: FeedRepository,
    private val notifier: AttentionNotifier,
    private val updates: AppUpdateRepository,
) : ViewModel() {
    val sessionState: StateFlow<SessionState> = sessions.state

    val theme: StateFlow<WarmEditorialThemeChoice> = prefs.lastTheme
        .map { name -> WarmEditorialThemeChoice.entries.firstOrNull { it.name == name } ?: WarmEditorialThemeChoice.Light }
        .stateIn(viewModelScope, SharingStarted.Eagerly, WarmEditorialThemeChoice.Light)

    val updateState: StateFlow<AppUpdateUiState> = updates.state

    init {
        viewModelScope.launch { sessions.bootstrap() }
        viewModelScope.launch {
            sessions.state.filterIsInstance<SessionState.Authenticated>().collect {
                try {
                    notifier.reconcile(repository.refresh(NativeView.DEVELOPMENT).items)
                } catch (_: ApiError) {
                    // The feed screens show their own errors; the next poll tries again.
                }
            }
        }
    }

    fun logout() {
        viewModelScope.launch { sessions.logout() }
    }

    fun setTheme(choice: WarmEditorialThemeChoice) {
        viewModelScope.launch { prefs.setLastTheme(choice.name) }
    }

    fun checkForUpdate() {
        viewModelScope.launch { updates.checkForUpdate() }
    }

    fun cancelUpdateDownload() = updates.cancelDownload()

    fun preparedUpdate(): File? = updates.preparedApk()
}
