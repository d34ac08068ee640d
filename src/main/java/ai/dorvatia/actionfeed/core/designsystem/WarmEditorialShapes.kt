package ai.dorvatia.actionfeed.core.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Corner shapes; material hands the same two to MaterialTheme.
 */
object WarmEditorialShapes {
    val small = RoundedCornerShape(6.dp)
    val medium = RoundedCornerShape(12.dp)
    val material = Shapes(small = small, medium = medium)
}
