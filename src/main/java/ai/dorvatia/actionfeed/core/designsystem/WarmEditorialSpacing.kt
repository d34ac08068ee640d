package ai.dorvatia.actionfeed.core.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing scale on a 4 dp grid; pageMargin is the outer padding of a screen.
 */
object WarmEditorialSpacing {
    val space1: Dp = 4.dp
    val space2: Dp = 8.dp
    val space3: Dp = 12.dp
    val space4: Dp = 16.dp
    val space6: Dp = 24.dp
    val space8: Dp = 40.dp
    val pageMargin: Dp = 20.dp
}
