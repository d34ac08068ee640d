/*
 * Renders the account side drawer as one stateless vertical column holding session status, a theme
 * picker, an app-update section and a logout button. All state arrives as parameters and every
 * user action leaves through a callback, so the drawer changes only when the caller recomposes it
 * with new values. The update section switches on AppUpdateUiState, and two private helpers turn
 * enum values into the labels shown. Defaults let callers without theme or update handling omit
 * those parameters, in which case the related taps do nothing.
 */
package ai.dorvatia.actionfeed.ui

import ai.dorvatia.actionfeed.core.data.AppUpdateErrorKind
import ai.dorvatia.actionfeed.core.data.AppUpdateUiState
import ai.dorvatia.actionfeed.core.data.SessionState
import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialSpacing
import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialThemeChoice
import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialTypography
import ai.dorvatia.actionfeed.core.designsystem.WeButton
import ai.dorvatia.actionfeed.core.designsystem.WeButtonTone
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The caller's modifier is applied before this column's own fillMaxWidth and padding, so any size
 * or background a caller adds wraps the drawer's page margin.
 */
@Composable
fun AccountDrawerContent(
    sessionState: SessionState,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
    themeChoice: WarmEditorialThemeChoice = WarmEditorialThemeChoice.Light,
    onSelectTheme: (WarmEditorialThemeChoice) -> Unit = {},
    updateState: AppUpdateUiState = AppUpdateUiState.Idle,
    canInstallUpdates: Boolean = true,
    onCheckUpdate: () -> Unit = {},
    onCancelUpdateDownload: () -> Unit = {},
    onInstallUpdate: () -> Unit = {},
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(WarmEditorialSpacing.pageMargin),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("账户", style = WarmEditorialTypography.headingS)
        Spacer(Modifier.height(WarmEditorialSpacing.space4))
        // Only SessionState.Authenticated reads as a valid session; every other state shows the
        // not-signed-in text.
        Text(
            text = if (sessionState is SessionState.Authenticated) {
                "会话有效"
            } else {
                "未登录"
            },
        )
        Spacer(Modifier.height(WarmEditorialSpacing.space6))
        Text("主题", style = WarmEditorialTypography.label)
        // Builds one row per entry in WarmEditorialThemeChoice.entries, in declaration order. Each
        // row is at least 48dp tall and clickable across its full width, and a tap only reports
        // the choice upward.
        WarmEditorialThemeChoice.entries.forEach { choice ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable { onSelectTheme(choice) },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = themeLabel(choice),
                    modifier = Modifier.weight(1f),
                )
                // The current-theme marker follows the themeChoice parameter, not the tap, so it
                // moves only after the caller passes the newly selected value back in.
                if (choice == themeChoice) {
                    Text(
                        text = "当前",
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
        Spacer(Modifier.height(WarmEditorialSpacing.space6))
        Text("应用更新", style = WarmEditorialTypography.label)
        // The version text is fixed in the string, and take(8) keeps just the first eight
        // characters of the literal that follows it.
        Text(
            text = "当前 1.0.1-native-updater (9) · ${"307bebccd99970dfe01c91a1b02bcc78c50af39a".take(8)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = WarmEditorialTypography.bodyS,
        )
        Spacer(Modifier.height(WarmEditorialSpacing.space2))
        // Each update state renders its own controls. States with no button leave this section
        // without an action until the caller supplies a new updateState.
        when (updateState) {
            AppUpdateUiState.Idle -> WeButton(
                text = "检查更新",
                onClick = onCheckUpdate,
                modifier = Modifier.fillMaxWidth(),
                tone = WeButtonTone.Secondary,
            )
            // While checking, the button shows its loading indicator and has an empty onClick, so
            // repeated taps cannot start a second check.
            AppUpdateUiState.Checking -> WeButton(
                text = "正在检查",
                onClick = {},
                modifier = Modifier.fillMaxWidth(),
                tone = WeButtonTone.Secondary,
                loading = true,
            )
            is AppUpdateUiState.Downloading -> {
                // progressPercent is printed exactly as given, with no clamping or formatting
                // here.
                Text("正在下载 ${updateState.progressPercent}%")
                WeButton(
                    text = "取消下载",
                    onClick = onCancelUpdateDownload,
                    modifier = Modifier.fillMaxWidth(),
                    tone = WeButtonTone.Tertiary,
                )
            }
            is AppUpdateUiState.UpToDate -> {
                Text("已是最新版本 ${updateState.versionName} (${updateState.versionCode})")
                WeButton(
                    text = "再次检查",
                    onClick = onCheckUpdate,
                    modifier = Modifier.fillMaxWidth(),
                    tone = WeButtonTone.Tertiary,
                )
            }
            is AppUpdateUiState.UpdateAvailable -> {
                // take(8) shortens the source hash for display; a value shorter than eight
                // characters is shown whole.
                Text(
                    "新版本 ${updateState.versionName} (${updateState.versionCode}) 已验证 · ${updateState.sourceSha.take(8)}",
                )
                // Both branches call the same onInstallUpdate and differ only in their text.
                // Choosing between opening the installer and opening the install-permission
                // settings therefore rests with that callback and with the canInstallUpdates value
                // passed in.
                if (canInstallUpdates) {
                    Text("下一步会打开 Android 系统安装器，仍需由你确认安装。")
                    WeButton(
                        text = "交给系统安装",
                        onClick = onInstallUpdate,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    Text("Android 尚未允许 Action Feed 安装更新。先在系统设置开启“允许来自此来源”，返回后再由系统安装器确认。")
                    WeButton(
                        text = "前往允许安装设置",
                        onClick = onInstallUpdate,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            is AppUpdateUiState.Error -> {
                Text(
                    updateErrorLabel(updateState.kind),
                    color = MaterialTheme.colorScheme.error,
                )
                // A non-retryable error shows only its message, with no retry button.
                if (updateState.retryable) {
                    WeButton(
                        text = "重试",
                        onClick = onCheckUpdate,
                        modifier = Modifier.fillMaxWidth(),
                        tone = WeButtonTone.Secondary,
                    )
                }
            }
        }
        Spacer(Modifier.height(WarmEditorialSpacing.space6))
        // The logout button is shown in every session state, including when the user is not signed
        // in.
        WeButton(
            text = "退出登录",
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
            tone = WeButtonTone.Secondary,
        )
    }
}

/**
 * Maps each error kind to its message. The when must be exhaustive, so a new AppUpdateErrorKind
 * fails to compile until it gets a label here.
 */
private fun updateErrorLabel(kind: AppUpdateErrorKind): String = when (kind) {
    AppUpdateErrorKind.Offline -> "当前离线，未下载任何文件"
    AppUpdateErrorKind.Timeout -> "更新服务响应超时"
    AppUpdateErrorKind.Unreachable -> "无法连接更新服务"
    AppUpdateErrorKind.Server -> "更新服务暂不可用"
    AppUpdateErrorKind.Manifest -> "更新清单无效，已拒绝"
    AppUpdateErrorKind.PackageMismatch -> "安装包身份或版本不一致，已删除"
    AppUpdateErrorKind.SignerMismatch -> "安装包签名不一致，已拒绝"
    AppUpdateErrorKind.HashMismatch -> "安装包哈希不一致，已删除"
}

/**
 * Uses the same exhaustive mapping for theme names. The row order in the picker comes from
 * entries, not from this function.
 */
private fun themeLabel(choice: WarmEditorialThemeChoice): String = when (choice) {
    WarmEditorialThemeChoice.Light -> "浅色"
    WarmEditorialThemeChoice.Dark -> "深色"
    WarmEditorialThemeChoice.HighContrast -> "高对比"
}
