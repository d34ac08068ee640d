/*
 * Builds three palettes, Light, Dark and HighContrast, each filling all eighteen
 * WarmEditorialPalette roles. Light is assembled from the WarmEditorialColors constants, while
 * Dark and HighContrast use inline literals, so edits to WarmEditorialColors reach only Light. All
 * three are created once, on first access to the object, and shared afterwards.
 */
package ai.dorvatia.actionfeed.core.designsystem

import androidx.compose.ui.graphics.Color

object WarmEditorialPalettes {
  /**
   * Mirrors WarmEditorialColors field for field; a role added to WarmEditorialPalette needs a new
   * constant there and an argument here, or this call fails to compile.
   */
  val Light =
    WarmEditorialPalette(
      canvasBase = WarmEditorialColors.CanvasBase,
      canvasDeep = WarmEditorialColors.CanvasDeep,
      surfacePrimary = WarmEditorialColors.SurfacePrimary,
      surfaceSubtle = WarmEditorialColors.SurfaceSubtle,
      surfaceAccent = WarmEditorialColors.SurfaceAccent,
      textPrimary = WarmEditorialColors.TextPrimary,
      textSecondary = WarmEditorialColors.TextSecondary,
      textTertiary = WarmEditorialColors.TextTertiary,
      borderSubtle = WarmEditorialColors.BorderSubtle,
      borderStrong = WarmEditorialColors.BorderStrong,
      accentPrimary = WarmEditorialColors.AccentPrimary,
      accentHover = WarmEditorialColors.AccentHover,
      accentStrong = WarmEditorialColors.AccentStrong,
      accentSoft = WarmEditorialColors.AccentSoft,
      success = WarmEditorialColors.Success,
      warning = WarmEditorialColors.Warning,
      danger = WarmEditorialColors.Danger,
      info = WarmEditorialColors.Info,
    )

  /**
   * Dark's accentHover equals the light AccentPrimary literal, and HighContrast's accentHover
   * equals Dark's accentPrimary, but each is a separate literal that must be kept in step by hand.
   */
  val Dark =
    WarmEditorialPalette(
      canvasBase = Color(0xFF211D1A),
      canvasDeep = Color(0xFF2A2521),
      surfacePrimary = Color(0xFF282320),
      surfaceSubtle = Color(0xFF2E2824),
      surfaceAccent = Color(0xFF3A2620),
      textPrimary = Color(0xFFF2EAE0),
      textSecondary = Color(0xFFB9ADA0),
      textTertiary = Color(0xFF8A7E73),
      borderSubtle = Color(0xFF4A4039),
      borderStrong = Color(0xFF6B5C4F),
      accentPrimary = Color(0xFFE8734A),
      accentHover = Color(0xFFD85A28),
      accentStrong = Color(0xFFFFB49A),
      accentSoft = Color(0xFF5A3527),
      success = Color(0xFF8FB394),
      warning = Color(0xFFD9A45C),
      danger = Color(0xFFE08A82),
      info = Color(0xFF8FA9BC),
    )

  /**
   * Like Dark, every role here is an opaque inline literal, independent of WarmEditorialColors
   * apart from the repeated accent value noted above.
   */
  val HighContrast =
    WarmEditorialPalette(
      canvasBase = Color(0xFF161310),
      canvasDeep = Color(0xFF1E1A17),
      surfacePrimary = Color(0xFF1C1815),
      surfaceSubtle = Color(0xFF211C19),
      surfaceAccent = Color(0xFF2C1D18),
      textPrimary = Color(0xFFFBF5EC),
      textSecondary = Color(0xFFCDBFB2),
      textTertiary = Color(0xFFA99B8D),
      borderSubtle = Color(0xFF5C5046),
      borderStrong = Color(0xFF8A7967),
      accentPrimary = Color(0xFFFF8A5C),
      accentHover = Color(0xFFE8734A),
      accentStrong = Color(0xFFFFC7B0),
      accentSoft = Color(0xFF4A2B20),
      success = Color(0xFFA9CCAD),
      warning = Color(0xFFE8BD7E),
      danger = Color(0xFFF0A8A0),
      info = Color(0xFFABC3D3),
    )
}
