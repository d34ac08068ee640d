/*
 * Models each state an app-update screen can be in, as a sealed set so a when over it can be
 * exhaustive.
 */
package ai.dorvatia.actionfeed.core.data

sealed interface AppUpdateUiState {
    data object Idle : AppUpdateUiState

    data object Checking : AppUpdateUiState

    data class UpToDate(
        val versionName: String,
        val versionCode: Long,
    ) : AppUpdateUiState

    data class UpdateAvailable(
        val versionName: String,
        val versionCode: Long,
        val sourceSha: String,
    ) : AppUpdateUiState

    data class Downloading(
        val progressPercent: Int,
    ) : AppUpdateUiState

    /**
     * Carries the failure category and a flag saying whether it may be retried.
     */
    data class Error(
        val kind: AppUpdateErrorKind,
        val retryable: Boolean,
    ) : AppUpdateUiState
}
