package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.SessionState
import ai.dorvatia.actionfeed.core.model.NativeView
import ai.dorvatia.actionfeed.core.network.ApiError
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dagger.hilt.android.EntryPointAccessors

/**
 * Periodic background refresh. It loads the Development view and asks the
 * notifier to reconcile it, so a newly-attention item surfaces even while the
 * app is closed. Schema drift fails and 4xx responses finish without retry;
 * only transient failures and 5xx responses retry.
 */
class AttentionPollWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // WorkManager constructs this worker without injection, so dependencies come from the
        // application component.
        val entry = EntryPointAccessors.fromApplication(
            applicationContext,
            AttentionWorkerEntryPoint::class.java,
        )
        // Bootstrap restores the session before its state is checked. A signed-out user finishes
        // successfully rather than retrying.
        entry.sessions().bootstrap()
        if (entry.sessions().state.value !is SessionState.Authenticated) {
            return Result.success()
        }
        return try {
            val snapshot = entry.repository().refresh(NativeView.DEVELOPMENT)
            entry.notifier().reconcile(snapshot.items)
            Result.success()
        } catch (error: ApiError) {
            // Retrying cannot fix a 4xx or schema drift, so only connectivity errors and 5xx
            // responses back off. Periodic work still runs at its next interval after failure.
            when (error) {
                ApiError.Offline, ApiError.Timeout, ApiError.Unreachable -> Result.retry()
                is ApiError.Http ->
                    if (error.status >= 500) Result.retry() else Result.success()
                is ApiError.SchemaDrift -> Result.failure()
            }
        }
    }

    companion object {
        const val WORK_NAME = "native_attention_poll_v1"
    }
}
