/*
 * Defines the light theme's colors as named constants, each fully opaque because every literal
 * starts with an FF alpha byte; WarmEditorialPalettes.Light copies them field by field.
 */
package ai.dorvatia.actionfeed.core.designsystem

import androidx.compose.ui.graphics.Color

object WarmEditorialColors {
  val CanvasBase = Color(0xFFFBF7F0)
  val CanvasDeep = Color(0xFFF4EBDD)
  val SurfacePrimary = Color(0xFFFFFDF9)
  val SurfaceSubtle = Color(0xFFF8F0E7)
  val SurfaceAccent = Color(0xFFFBE6DA)
  val TextPrimary = Color(0xFF28231F)
  val TextSecondary = Color(0xFF746B63)
  val TextTertiary = Color(0xFFA3978C)
  val BorderSubtle = Color(0xFFE7DCCF)
  val BorderStrong = Color(0xFFCDBBAA)
  /**
   * Dark's accentHover repeats this exact value as its own literal, so changing it here leaves the
   * dark palette unchanged.
   */
  val AccentPrimary = Color(0xFFD85A28)
  val AccentHover = Color(0xFFC94E1F)
  val AccentStrong = Color(0xFFA83A16)
  val AccentSoft = Color(0xFFF4C8B4)
  val Success = Color(0xFF52725A)
  val Warning = Color(0xFFB5792D)
  val Danger = Color(0xFFB64B43)
  val Info = Color(0xFF526C82)
}
