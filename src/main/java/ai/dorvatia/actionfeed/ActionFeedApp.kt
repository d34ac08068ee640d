/*
 * Application entry point that supplies WorkManager's configuration and, on every process start,
 * schedules the attention poll as one unique periodic job. onCreate builds a request that runs
 * every 15 minutes, only while a network is connected, and enqueues it under the worker's name so
 * repeated launches do not stack copies.
 */
package ai.dorvatia.actionfeed

import android.app.Application
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import dagger.hilt.android.HiltAndroidApp
import java.util.concurrent.TimeUnit

@HiltAndroidApp(Application::class)
class ActionFeedApp : Hilt_ActionFeedApp(), Configuration.Provider {
    // WorkManager starts on first use with this configuration, as no startup provider runs it.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val work = PeriodicWorkRequestBuilder<AttentionPollWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .addTag(AttentionPollWorker.WORK_NAME)
            .build()
        // KEEP leaves an already scheduled job and its timing as they are, so each launch does not
        // restart the 15-minute period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            AttentionPollWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            work,
        )
    }
}
