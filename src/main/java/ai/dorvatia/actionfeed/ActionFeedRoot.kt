/*
 * Builds the app's top-level screen tree from RootViewModel state: session, theme and update state
 * are collected lifecycle-aware and passed into RootNavigationHost inside WarmEditorialTheme. The
 * permission to install a verified update is held in local Compose state, refreshed on every
 * resume and at each install tap. Each destination is passed as a composable lambda, so the host
 * decides which screen to show while this function decides how each screen is built.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialTheme
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.feature.auth.LoginScreen
import ai.dorvatia.actionfeed.feature.feed.FeedDetailScreen
import ai.dorvatia.actionfeed.feature.feed.FeedScreen
import ai.dorvatia.actionfeed.feature.feed.FeedViewModel
import ai.dorvatia.actionfeed.nav.AppKey
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun ActionFeedRoot(
    initialDeepKey: AppKey? = null,
    viewModel: RootViewModel = hiltViewModel(),
) {
    val session by viewModel.sessionState.collectAsStateWithLifecycle()
    val theme by viewModel.theme.collectAsStateWithLifecycle()
    val updateState by viewModel.updateState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The remember block has no keys, so after the first check this flag changes only through the
    // resume observer below or the install callback.
    var canInstallUpdates by remember { mutableStateOf(canInstallVerifiedUpdate(context)) }
    // Re-check the install permission whenever the user returns to the app (e.g. from system settings).
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                canInstallUpdates = canInstallVerifiedUpdate(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Keying the effect on lifecycleOwner and context means a new owner or context drops the
        // old observer and registers a fresh one, so at most one observer stays attached.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // One FeedViewModel instance is obtained here and handed to all three FeedScreen routes rather
    // than each route requesting its own.
    val feedViewModel: FeedViewModel = hiltViewModel()
    WarmEditorialTheme(theme) {
        RootNavigationHost(
            sessionState = session,
            onLogout = viewModel::logout,
            themeChoice = theme,
            onSelectTheme = viewModel::setTheme,
            updateState = updateState,
            canInstallUpdates = canInstallUpdates,
            onCheckUpdate = viewModel::checkForUpdate,
            onCancelUpdateDownload = viewModel::cancelUpdateDownload,
            onInstallUpdate = {
                if (canInstallVerifiedUpdate(context)) {
                    canInstallUpdates = true
                    // If preparedUpdate returns null, nothing is launched even though the flag was
                    // set to true.
                    viewModel.preparedUpdate()?.let { file -> launchVerifiedUpdate(context, file) }
                } else {
                    canInstallUpdates = false
                    // After the user leaves for the permission screen, the ON_RESUME observer
                    // re-reads the permission on return.
                    openUpdateInstallPermission(context)
                }
            },
            initialDeepKey = initialDeepKey,
            login = { sessionExpired, offlineRecovery -> LoginScreen(sessionExpired = sessionExpired, offlineNotice = offlineRecovery) },
            daily = { open -> FeedScreen(NativeView.DAILY, open, viewModel = feedViewModel) },
            candidatePool = { open -> FeedScreen(NativeView.CANDIDATE_POOL, open, viewModel = feedViewModel) },
            development = { open -> FeedScreen(NativeView.DEVELOPMENT, open, viewModel = feedViewModel) },
            detail = { type, id -> FeedDetailScreen(type, id) },
        )
    }
}
