package ai.dorvatia.actionfeed.core.designsystem

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Type scale; material maps the same styles onto the Material 3 roles.
 */
object WarmEditorialTypography {
    val displayM = TextStyle(fontSize = 32.sp, lineHeight = 40.sp, fontWeight = FontWeight.SemiBold)
    val headingL = TextStyle(fontSize = 24.sp, lineHeight = 32.sp, fontWeight = FontWeight.SemiBold)
    val headingS = TextStyle(fontSize = 18.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)
    val bodyL = TextStyle(fontSize = 17.sp, lineHeight = 26.sp)
    val bodyM = TextStyle(fontSize = 15.sp, lineHeight = 22.sp)
    val bodyS = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val label = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium)
    val caption = TextStyle(fontSize = 12.sp, lineHeight = 16.sp)
    val material = Typography(
        displayMedium = displayM,
        headlineMedium = headingL,
        titleMedium = headingS,
        bodyLarge = bodyL,
        bodyMedium = bodyM,
        bodySmall = bodyS,
        labelLarge = label,
        labelSmall = caption,
    )
}
