/*
 * Renders a password-only login form bound to AuthViewModel. Typed text goes to the view model as
 * PasswordChanged actions, and the button sends Submit. The collected uiState then drives the
 * field value, its inline error, and the button's enabled and loading states. The two banners
 * depend only on the caller's flags, not on the view model, and errorCopy turns each AuthError
 * into the message shown under the field.
 */
package ai.dorvatia.actionfeed.feature.auth

import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialSpacing
import ai.dorvatia.actionfeed.core.designsystem.WarmEditorialTypography
import ai.dorvatia.actionfeed.core.designsystem.WeButton
import ai.dorvatia.actionfeed.core.designsystem.WeStaleBanner
import ai.dorvatia.actionfeed.core.designsystem.WeTextField
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * The single login screen: a display heading, a password field, a full-width Login button, and
 * optional session-expired and offline banners. Colors, type and spacing come from the
 * WarmEditorial tokens; each error state maps to Chinese copy.
 */
@Composable
fun LoginScreen(
    modifier: Modifier = Modifier,
    sessionExpired: Boolean = false,
    offlineNotice: Boolean = false,
    viewModel: AuthViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(WarmEditorialSpacing.pageMargin),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Jordan Action Feed",
            color = MaterialTheme.colorScheme.onBackground,
            style = WarmEditorialTypography.displayM,
        )

        Spacer(Modifier.height(WarmEditorialSpacing.space2))

        Text(
            text = "私人工作台 · 仅此一位使用者",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = WarmEditorialTypography.bodyM,
        )

        Spacer(Modifier.height(WarmEditorialSpacing.space8))

        // Both banners can appear together, session-expired first. Each brings its own space4
        // spacer, so the gap above the field stays the same whichever banners show.
        if (sessionExpired) {
            WeStaleBanner(message = "会话已过期，请重新登录。", label = "会话已过期")
            Spacer(Modifier.height(WarmEditorialSpacing.space4))
        }
        if (offlineNotice) {
            WeStaleBanner(message = "当前离线，无法验证已有会话。请联网后重试。", label = "离线")
            Spacer(Modifier.height(WarmEditorialSpacing.space4))
        }

        // The field is controlled: it shows uiState.password, so typed text appears only after the
        // view model updates that state. A null error leaves the field without an error message.
        WeTextField(
            value = uiState.password,
            onValueChange = { viewModel.onAction(AuthUiAction.PasswordChanged(it)) },
            label = "密码",
            error = uiState.error?.let { errorCopy(it) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            fieldContentDescription = "登录密码",
        )

        Spacer(Modifier.height(WarmEditorialSpacing.space6))

        // The button stays disabled while the password is empty, so this screen never sends Submit
        // with an empty password.
        WeButton(
            text = "登录",
            onClick = { viewModel.onAction(AuthUiAction.Submit) },
            modifier = Modifier.fillMaxWidth(),
            enabled = uiState.password.isNotEmpty(),
            loading = uiState.loading,
        )
    }
}

/** Human-readable Chinese copy for each error class. */
private fun errorCopy(error: AuthError): String = when (error) {
    // As an expression, this when must cover every AuthError case, so any new case needs its own
    // copy here before the code compiles.
    AuthError.WrongCredentials -> "密码错误，请重试。"
    AuthError.NetworkUnreachable -> "网络不可达，请检查连接后重试。"
    is AuthError.ServerError -> "服务暂时不可用（${error.status}），请稍后重试。"
    AuthError.UnexpectedResponse -> "服务响应无法解析，请稍后重试。"
}
