/*
 * Holds one composable lambda, created once with the object, that draws a 20 dp
 * CircularProgressIndicator with a 2 dp stroke in whatever color the caller passes.
 */
package ai.dorvatia.actionfeed.core.designsystem

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
  // Small progress spinner tinted with the given color.
  val lambda: @Composable (Color) -> Unit = { color: Color ->
    CircularProgressIndicator(
      modifier = Modifier.size(20.dp),
      color = color,
      strokeWidth = 2.dp,
    )
  }
}
