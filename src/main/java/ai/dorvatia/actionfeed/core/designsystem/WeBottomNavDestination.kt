package ai.dorvatia.actionfeed.core.designsystem

import androidx.compose.runtime.Composable

/**
 * ActionFeed-owned bottom-nav destination model: label, selection state, click handler and icon.
 */
data class WeBottomNavDestination(
    val label: String,
    val selected: Boolean,
    val onClick: () -> Unit,
    val icon: @Composable () -> Unit,
)
