/*
 * Resolves a light, dark or high-contrast choice to a fixed palette and wraps content in a theme
 * built from it. The palette is published through a static composition local, so descendants read
 * it with `WarmEditorialTheme.palette`. The same palette is mapped to a Material colour scheme and
 * combined with the shared shapes and typography. Inside that theme the 48 dp minimum touch size
 * is provided to all content. Every public entry point ends in the same private overload.
 */
package ai.dorvatia.actionfeed.core.designsystem

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 48 dp minimum touch target. Material 3 components consume this through
 * `LocalMinimumInteractiveComponentSize`.
 */
val WarmEditorialMinInteractiveSize: Dp = 48.dp

/**
 * Resolved [WarmEditorialPalette] for the current composition; defaults to the light palette.
 */
internal val LocalWarmEditorialPalette: ProvidableCompositionLocal<WarmEditorialPalette> =
    staticCompositionLocalOf { WarmEditorialPalettes.Light }

/**
 * Boundary composable that resolves [choice] to a palette, configures a
 * [MaterialTheme] with the WE colour scheme, shapes and typography, and enforces the
 * 48-dp minimum touch target.
 */
@Composable
fun WarmEditorialTheme(
    choice: WarmEditorialThemeChoice,
    content: @Composable () -> Unit,
) {
    // The `when` covers all three choices, so adding a choice makes it fail to compile until it
    // gets a palette.
    val palette = when (choice) {
        WarmEditorialThemeChoice.Light -> WarmEditorialPalettes.Light
        WarmEditorialThemeChoice.Dark -> WarmEditorialPalettes.Dark
        WarmEditorialThemeChoice.HighContrast -> WarmEditorialPalettes.HighContrast
    }
    // This calls the private palette overload below, which is also where each fixed-palette
    // shorthand ends up.
    WarmEditorialTheme(palette = palette, content = content)
}

@Composable
private fun WarmEditorialTheme(
    palette: WarmEditorialPalette,
    content: @Composable () -> Unit,
) {
    // The palette is provided outermost, so code inside `MaterialTheme` and the content reads the
    // same palette that built the colour scheme. Because the local is static, a change of palette
    // recomposes the whole subtree below.
    CompositionLocalProvider(LocalWarmEditorialPalette provides palette) {
        // The colour scheme is rebuilt from the palette on each recomposition of this function.
        MaterialTheme(
            colorScheme = palette.toColorScheme(),
            shapes = WarmEditorialShapes.material,
            typography = WarmEditorialTypography.material,
        ) {
            // The touch-size local is provided innermost, right around the content, so any
            // Material 3 component in it uses 48 dp.
            CompositionLocalProvider(
                LocalMinimumInteractiveComponentSize provides WarmEditorialMinInteractiveSize,
                content = content,
            )
        }
    }
}

// Shorthands that apply a fixed palette.

@Composable
fun WarmEditorialLight(content: @Composable () -> Unit) {
    WarmEditorialTheme(palette = WarmEditorialPalettes.Light, content = content)
}

@Composable
fun WarmEditorialDark(content: @Composable () -> Unit) {
    WarmEditorialTheme(palette = WarmEditorialPalettes.Dark, content = content)
}

@Composable
fun WarmEditorialHighContrast(content: @Composable () -> Unit) {
    WarmEditorialTheme(palette = WarmEditorialPalettes.HighContrast, content = content)
}

/**
 * Any palette not equal to Light counts as dark, so HighContrast does too. For those palettes the
 * on-primary, on-secondary, on-tertiary and on-error colours use Light's `textPrimary`. Light
 * itself uses its own `surfacePrimary` for them. `inversePrimary` and `scrim` always come from the
 * fixed Dark and Light palettes, whatever the current palette is.
 */
private fun WarmEditorialPalette.toColorScheme(): ColorScheme {
    val isDark = this != WarmEditorialPalettes.Light
    return ColorScheme(
        primary = accentPrimary,
        onPrimary = if (isDark) WarmEditorialPalettes.Light.textPrimary else surfacePrimary,
        primaryContainer = accentSoft,
        onPrimaryContainer = textPrimary,
        inversePrimary = WarmEditorialPalettes.Dark.accentPrimary,
        secondary = info,
        onSecondary = if (isDark) WarmEditorialPalettes.Light.textPrimary else surfacePrimary,
        secondaryContainer = surfaceAccent,
        onSecondaryContainer = textPrimary,
        // Tertiary maps from the `accentStrong` role rather than a background token.
        tertiary = accentStrong,
        onTertiary = if (isDark) WarmEditorialPalettes.Light.textPrimary else surfacePrimary,
        tertiaryContainer = surfaceAccent,
        onTertiaryContainer = textPrimary,
        background = canvasBase,
        onBackground = textPrimary,
        surface = surfacePrimary,
        onSurface = textPrimary,
        surfaceVariant = canvasDeep,
        onSurfaceVariant = textSecondary,
        surfaceTint = accentPrimary,
        inverseSurface = textPrimary,
        inverseOnSurface = canvasBase,
        error = danger,
        onError = if (isDark) WarmEditorialPalettes.Light.textPrimary else surfacePrimary,
        errorContainer = surfaceAccent,
        onErrorContainer = danger,
        outline = borderStrong,
        outlineVariant = borderSubtle,
        scrim = WarmEditorialPalettes.Light.textPrimary,
        surfaceBright = surfacePrimary,
        surfaceContainer = surfaceSubtle,
        surfaceContainerHigh = surfaceSubtle,
        surfaceContainerHighest = canvasDeep,
        surfaceContainerLow = surfaceSubtle,
        surfaceContainerLowest = surfacePrimary,
        surfaceDim = canvasDeep,
    )
}

/**
 * Reads the palette that the enclosing WarmEditorialTheme provides.
 */
object WarmEditorialTheme {
    /**
     * Read outside any `WarmEditorialTheme`, this returns the local's default, the Light palette.
     */
    val palette: WarmEditorialPalette
        @Composable get() = LocalWarmEditorialPalette.current
}
