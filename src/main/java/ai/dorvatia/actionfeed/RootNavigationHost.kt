/*
 * Keeps the app's one navigation back stack and wraps it in an account drawer, a top bar and a
 * bottom tab bar. Session changes drive the stack. A signed-in session replaces the Login entry
 * with a tab root, or with a deep-linked key placed above its root. Signed-out states reset the
 * stack to Login. The caller supplies each screen as a composable slot, and the tab screens get a
 * callback that pushes a Detail key. Back presses close the drawer, pop the stack or finish the
 * activity on a root tab.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.AppUpdateUiState
import ai.dorvatia.actionfeed.core.data.SessionState
import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialThemeChoice
import ai.dorvatia.actionfeed.core.designsystem.WeBottomNav
import ai.dorvatia.actionfeed.core.designsystem.WeBottomNavDestination
import ai.dorvatia.actionfeed.core.designsystem.WeTopBar
import ai.dorvatia.actionfeed.nav.AppKey
import ai.dorvatia.actionfeed.nav.isRoot
import ai.dorvatia.actionfeed.nav.rootKey
import ai.dorvatia.actionfeed.ui.AccountDrawerContent

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay

import kotlinx.coroutines.launch

/**
 * The theme and update parameters only pass through to the drawer content. The five composable
 * slots render one destination each, and the three tab slots receive a (type, id) callback that
 * pushes a Detail entry.
 */
@Composable
fun RootNavigationHost(
    sessionState: SessionState,
    onLogout: () -> Unit,
    themeChoice: WarmEditorialThemeChoice,
    onSelectTheme: (WarmEditorialThemeChoice) -> Unit,
    updateState: AppUpdateUiState = AppUpdateUiState.Idle,
    canInstallUpdates: Boolean = true,
    onCheckUpdate: () -> Unit = {},
    onCancelUpdateDownload: () -> Unit = {},
    onInstallUpdate: () -> Unit = {},
    initialDeepKey: AppKey? = null,
    login: @Composable (sessionExpired: Boolean, offlineRecovery: Boolean) -> Unit,
    daily: @Composable ((type: String, id: String) -> Unit) -> Unit,
    candidatePool: @Composable ((type: String, id: String) -> Unit) -> Unit,
    development: @Composable ((type: String, id: String) -> Unit) -> Unit,
    detail: @Composable (type: String, id: String) -> Unit,
) {
    // The stack starts at Login, but rememberNavBackStack saves it across configuration changes.
    // So the effect below cannot assume a fresh stack and must decide whether to rewrite it.
    val backStack = rememberNavBackStack(AppKey.Login)
    val authenticated = sessionState is SessionState.Authenticated

    // The effect is keyed on both values, so a new deep key that arrives while already signed in
    // runs it again and rebuilds the stack.
    LaunchedEffect(sessionState, initialDeepKey) {
        when (sessionState) {
            is SessionState.Authenticated -> {
                val destination = initialDeepKey ?: AppKey.Daily

                // The stack is rewritten only if Login is still on it or a deep key was given. For
                // example, a session update that stays Authenticated with no deep key leaves
                // [Daily, Detail] as it is.
                if (backStack.any { it is AppKey.Login } || initialDeepKey != null) {
                    backStack.clear()
                    // A Detail destination gets its rootKey() pushed underneath it, so one back
                    // press from the detail lands on a tab instead of emptying the stack.
                    if (destination is AppKey.Detail) backStack.add(destination.rootKey())
                    backStack.add(destination)
                }
            }

            is SessionState.Unauthenticated,
            is SessionState.ReauthenticationRequired,
            -> {
                // Both signed-out states drop the whole history, so back from Login cannot return
                // to a signed-in screen.
                backStack.clear()
                backStack.add(AppKey.Login)
            }

            // Loading leaves the stack untouched, so the current screen stays visible while the
            // session resolves.
            SessionState.Loading -> Unit
        }
    }

    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // This is null when the stack is empty or its top is not an AppKey. In that case the title
    // falls back, and neither the bottom bar nor the close-app handler is enabled.
    val current = backStack.lastOrNull() as? AppKey
    val root = current?.rootKey()

    BackHandler(enabled = drawer.isOpen) {
        scope.launch { drawer.close() }
    }

    // On a root tab with the drawer closed, back leaves the app.
    val canCloseApp = drawer.isClosed &&
        current != null &&
        current.isRoot()
    // It is enabled only while the drawer is closed, so it never competes with the drawer-closing
    // handler above.
    BackHandler(enabled = canCloseApp) {
        // If no Activity is found in the context chain, this back press does nothing.
        context.findActivity()?.finish()
    }

    // With gestures off, the drawer opens only through the account button in the top bar.
    ModalNavigationDrawer(
        drawerState = drawer,
        gesturesEnabled = false,
        drawerContent = {
            ModalDrawerSheet {
                AccountDrawerContent(
                    sessionState = sessionState,
                    onLogout = onLogout,
                    themeChoice = themeChoice,
                    onSelectTheme = onSelectTheme,
                    updateState = updateState,
                    canInstallUpdates = canInstallUpdates,
                    onCheckUpdate = onCheckUpdate,
                    onCancelUpdateDownload = onCancelUpdateDownload,
                    onInstallUpdate = onInstallUpdate,
                )
            }
        },
    ) {
        Scaffold(
            topBar = {
                if (authenticated) {
                    // The title is chosen from the top key. Any key not matched here gets the
                    // literal app name.
                    val title = when {
                        current == AppKey.Daily -> "今日决策"
                        current == AppKey.CandidatePool -> "候选池"
                        current == AppKey.Development -> "开发动态"
                        current is AppKey.Detail -> "详情"
                        else -> "Action Feed"
                    }

                    // Only Detail shows a navigation button. It pops the top entry, just as
                    // NavDisplay's onBack does when the drawer is closed.
                    WeTopBar(
                        title = title,
                        navigationIcon = if (current is AppKey.Detail) {
                            { TextButton(onClick = { backStack.removeLastOrNull() }) { Text("返回") } }
                        } else {
                            null
                        },
                        actions = {
                            TextButton(onClick = { scope.launch { drawer.open() } }) {
                                Text("账户")
                            }
                        },
                    )
                }
            },
            bottomBar = {
                if (authenticated && current != null && current.isRoot()) {
                    // The tab bar shows only on root keys, and each tab is selected by comparing
                    // the current key's root. A tab click replaces the whole stack through select.
                    // Switching tabs therefore drops history, and tapping the already selected tab
                    // resets it to one entry.
                    WeBottomNav(
                        destinations = listOf(
                            WeBottomNavDestination(
                                label = "今日",
                                selected = root == AppKey.Daily,
                                onClick = { backStack.select(AppKey.Daily) },
                                icon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
                            ),
                            WeBottomNavDestination(
                                label = "候选池",
                                selected = root == AppKey.CandidatePool,
                                onClick = { backStack.select(AppKey.CandidatePool) },
                                icon = { Icon(Icons.Filled.List, contentDescription = null) },
                            ),
                            WeBottomNavDestination(
                                label = "开发",
                                selected = root == AppKey.Development,
                                onClick = { backStack.select(AppKey.Development) },
                                icon = { Icon(Icons.Filled.Build, contentDescription = null) },
                            ),
                        ),
                    )
                }
            },
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.TopStart,
            ) {
                // The decorators give each entry its own saveable UI state and ViewModel store.
                // Both live as long as that entry stays on the back stack.
                NavDisplay(
                    backStack = backStack,
                    // NavDisplay's back handler sits above the drawer's, so an open drawer is closed here.
                    onBack = { if (drawer.isOpen) scope.launch { drawer.close() } else backStack.removeLastOrNull() },
                    entryDecorators = listOf(
                        rememberSaveableStateHolderNavEntryDecorator(),
                        rememberViewModelStoreNavEntryDecorator(),
                    ),
                    entryProvider = entryProvider {
                        // sessionExpired is true only for Unauthenticated with reason
                        // SESSION_EXPIRED. offlineRecovery is true only for
                        // ReauthenticationRequired with offline set. Every other state passes
                        // false for both.
                        entry<AppKey.Login> {
                            login(
                                (sessionState as? SessionState.Unauthenticated)?.reason == SessionState.Unauthenticated.Reason.SESSION_EXPIRED,
                                (sessionState as? SessionState.ReauthenticationRequired)?.offline == true,
                            )
                        }
                        entry<AppKey.Daily> {
                            daily { type, id -> backStack.open(type, id) }
                        }
                        entry<AppKey.CandidatePool> {
                            candidatePool { type, id -> backStack.open(type, id) }
                        }
                        entry<AppKey.Development> {
                            development { type, id -> backStack.open(type, id) }
                        }
                        // The detail slot reads its type and id from the key, so they are restored
                        // with the back stack.
                        entry<AppKey.Detail> { key ->
                            detail(key.type, key.id)
                        }
                    },
                )
            }
        }
    }
}

/**
 * This pushes without checking for duplicates, so opening the same item twice stacks two equal
 * Detail entries.
 */
private fun NavBackStack<NavKey>.open(type: String, id: String) {
    add(AppKey.Detail(type, id))
}

/**
 * This clears the stack before adding, so the chosen tab becomes the only entry and any Detail
 * entries above the old tab are discarded.
 */
private fun NavBackStack<NavKey>.select(key: AppKey) {
    clear()
    add(key)
}

/**
 * This walks the baseContext chain of ContextWrapper instances and returns the first one that is
 * an Activity. It returns null once it reaches a context that is not a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
