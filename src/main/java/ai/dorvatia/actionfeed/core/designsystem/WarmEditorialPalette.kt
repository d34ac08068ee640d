/*
 * Groups eighteen theme color roles into one immutable value, so a whole theme is switched by
 * passing a different instance; as a data class it gets equality and copy.
 */
package ai.dorvatia.actionfeed.core.designsystem

import androidx.compose.ui.graphics.Color

data class WarmEditorialPalette(
  val canvasBase: Color,
  val canvasDeep: Color,
  val surfacePrimary: Color,
  val surfaceSubtle: Color,
  val surfaceAccent: Color,
  val textPrimary: Color,
  val textSecondary: Color,
  val textTertiary: Color,
  val borderSubtle: Color,
  val borderStrong: Color,
  val accentPrimary: Color,
  val accentHover: Color,
  val accentStrong: Color,
  val accentSoft: Color,
  val success: Color,
  val warning: Color,
  val danger: Color,
  val info: Color,
)
