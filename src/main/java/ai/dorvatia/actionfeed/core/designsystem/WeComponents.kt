/*
 * Shared Compose pieces for building screens: a top bar, a bottom navigation bar, a button with
 * three tones, and panels that show loading, empty, error, stale-data and completed-receipt
 * states. Colors come from MaterialTheme.colorScheme or WarmEditorialTheme.palette, and spacing,
 * text styles and shapes come from the WarmEditorial objects, so every piece follows the active
 * theme. None of them keeps state. Callers pass text, flags and click lambdas, and WeInlineError
 * reuses WeButton for its retry action.
 */
package ai.dorvatia.actionfeed.core.designsystem

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Draws a full-width bar below the status bar: a 64 dp row with an optional leading icon, the
 * title, optional trailing actions, and a divider under it. workbenchTitle switches the title
 * style from headingS to the larger headingL.
 */
@Composable
fun WeTopBar(
    title: String,
    modifier: Modifier = Modifier,
    workbenchTitle: Boolean = false,
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // statusBarsPadding comes before background, so the background fills only the area inside the
    // inset and leaves the status bar region unpainted by this bar.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .background(MaterialTheme.colorScheme.background),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = WarmEditorialSpacing.space4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spacer is added only together with an icon, so a bar without one starts the
            // title right at the row's horizontal padding.
            navigationIcon?.let {
                it()
                Spacer(modifier = Modifier.width(WarmEditorialSpacing.space2))
            }
            // weight(1f) gives the title all the width left after the icon and actions, which
            // pushes the actions to the right edge.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = if (workbenchTitle) WarmEditorialTypography.headingL else WarmEditorialTypography.headingS,
                color = MaterialTheme.colorScheme.onBackground,
            )
            actions?.let {
                // Actions get their own Row so that several action composables are spaced by
                // space2 without the caller adding spacers. The caller's RowScope lambda is passed
                // straight in as content.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(WarmEditorialSpacing.space2),
                    content = it,
                )
            }
        }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}

/**
 * Renders one NavigationBarItem per destination, in list order, with a divider above the bar.
 * Selection and click handling come entirely from each destination, so the caller must mark which
 * one is selected. An empty list gives a bar with no items.
 */
@Composable
fun WeBottomNav(
    destinations: List<WeBottomNavDestination>,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant,
        )
        // Zero tonal elevation and the background color keep the bar flat and the same color as
        // the screen, with no surface tint.
        NavigationBar(
            containerColor = MaterialTheme.colorScheme.background,
            tonalElevation = 0.dp,
        ) {
            destinations.forEach { destination ->
                NavigationBarItem(
                    selected = destination.selected,
                    onClick = destination.onClick,
                    icon = destination.icon,
                    label = {
                        Text(
                            text = destination.label,
                            style = WarmEditorialTypography.label,
                        )
                    },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = MaterialTheme.colorScheme.primary,
                        selectedTextColor = MaterialTheme.colorScheme.primary,
                        indicatorColor = MaterialTheme.colorScheme.secondaryContainer,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                )
            }
        }
    }
}

/**
 * tone picks the Material button type: filled, outlined or text. While loading is true, the label
 * is replaced by an 18 dp spinner tinted to match the tone's content color.
 */
@Composable
fun WeButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tone: WeButtonTone = WeButtonTone.Primary,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Both content lambdas are built once and shared by all three branches, so text style and
    // spinner size stay the same across tones.
    val buttonText: @Composable () -> Unit = {
        Text(
            text = text,
            style = WarmEditorialTypography.bodyM.copy(fontWeight = FontWeight.SemiBold),
        )
    }
    val indicator: @Composable (Color) -> Unit = { color ->
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = color,
            strokeWidth = 2.dp,
        )
    }

    // Primary is 52 dp tall, while Secondary and Tertiary are 48 dp. Tertiary also uses the small
    // shape and has no container or border, only accentStrong text.
    when (tone) {
        WeButtonTone.Primary -> Button(
            onClick = onClick,
            modifier = modifier.height(52.dp),
            enabled = enabled && !loading,
            shape = WarmEditorialShapes.medium,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        ) {
            if (loading) indicator(MaterialTheme.colorScheme.onPrimary) else buttonText()
        }
        WeButtonTone.Secondary -> OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(48.dp),
            enabled = enabled && !loading,
            shape = WarmEditorialShapes.medium,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            if (loading) indicator(MaterialTheme.colorScheme.onSurface) else buttonText()
        }
        WeButtonTone.Tertiary -> TextButton(
            onClick = onClick,
            modifier = modifier.height(48.dp),
            enabled = enabled && !loading,
            shape = WarmEditorialShapes.small,
            colors = ButtonDefaults.textButtonColors(contentColor = WarmEditorialTheme.palette.accentStrong),
        ) {
            if (loading) indicator(WarmEditorialTheme.palette.accentStrong) else buttonText()
        }
    }
}

/**
 * Fills all the space it is given and centers a primary-colored spinner, with an optional label
 * beneath it.
 */
@Composable
fun WeLoadingState(
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(WarmEditorialSpacing.space6),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Previews get a fixed progress value instead of the animated indicator.
        if (LocalInspectionMode.current) {
            CircularProgressIndicator(
                progress = { 0.62f },
                color = MaterialTheme.colorScheme.primary,
            )
        } else {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        }
        // When label is null only the spinner is shown, with no trailing spacer.
        label?.let {
            Spacer(modifier = Modifier.height(WarmEditorialSpacing.space4))
            Text(text = it, style = WarmEditorialTypography.bodyM, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Centers a heading and an explanation in the available space, with an optional action slot below
 * them. The action gets the wider space6 gap, while the title and explanation are separated by
 * space2.
 */
@Composable
fun WeEmptyState(
    title: String,
    explanation: String,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(WarmEditorialSpacing.space6),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = title, style = WarmEditorialTypography.headingS, color = MaterialTheme.colorScheme.onBackground)
        Spacer(modifier = Modifier.height(WarmEditorialSpacing.space2))
        Text(text = explanation, style = WarmEditorialTypography.bodyM, color = MaterialTheme.colorScheme.onSurfaceVariant)
        action?.let {
            Spacer(modifier = Modifier.height(WarmEditorialSpacing.space6))
            it()
        }
    }
}

/**
 * Shows a fixed heading in the error color above the caller's message, plus an optional retry
 * button at the row's end.
 */
@Composable
fun WeInlineError(
    message: String,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(WarmEditorialSpacing.space4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the width left over by the retry button, so a long message
        // wraps instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "错误",
                style = WarmEditorialTypography.label,
                color = MaterialTheme.colorScheme.error,
            )
            Text(
                text = message,
                style = WarmEditorialTypography.bodyM,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        // Retry is a Tertiary WeButton with the default flags, so it is always enabled and never
        // shows a spinner. The spacer appears only when onRetry is given.
        onRetry?.let {
            Spacer(modifier = Modifier.width(WarmEditorialSpacing.space3))
            WeButton("重试", it, tone = WeButtonTone.Tertiary)
        }
    }
}

/**
 * A full-width strip on secondaryContainer that shows a short label in the palette's warning color
 * and then the message in smaller body text. The label defaults to "Stale".
 */
@Composable
fun WeStaleBanner(
    message: String,
    modifier: Modifier = Modifier,
    label: String = "Stale",
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = WarmEditorialSpacing.space4, vertical = WarmEditorialSpacing.space3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = label, color = WarmEditorialTheme.palette.warning, style = WarmEditorialTypography.label)
            Spacer(modifier = Modifier.width(WarmEditorialSpacing.space3))
            Text(text = message, color = MaterialTheme.colorScheme.onSurface, style = WarmEditorialTypography.bodyS)
        }
    }
}

/**
 * An outlined card with the medium shape, holding a small success-colored marker, the title, and
 * an optional caption-styled detail line under it.
 */
@Composable
fun WeReceipt(
    title: String,
    modifier: Modifier = Modifier,
    detail: String? = null,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        shape = WarmEditorialShapes.medium,
    ) {
        Row(
            modifier = Modifier.padding(WarmEditorialSpacing.space4),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Box has no content. Its size sets the marker to 10 dp, and passing the small
            // shape to background clips the success fill to that shape.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(WarmEditorialTheme.palette.success, WarmEditorialShapes.small),
            )
            Spacer(modifier = Modifier.width(WarmEditorialSpacing.space3))
            Column {
                Text(text = title, style = WarmEditorialTypography.bodyM, color = MaterialTheme.colorScheme.onSurface)
                // With no detail, the column holds only the title, so the card keeps a single line
                // of text.
                detail?.let {
                    Text(
                        text = it,
                        style = WarmEditorialTypography.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
