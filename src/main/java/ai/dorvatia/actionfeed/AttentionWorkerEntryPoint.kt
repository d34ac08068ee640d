/*
 * Lets the poll worker, which WorkManager builds without Hilt injection, fetch the app-wide
 * session repository, feed repository and notifier from the singleton component.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.AttentionNotifier
import ai.dorvatia.actionfeed.core.data.FeedRepository
import ai.dorvatia.actionfeed.core.data.SessionRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
interface AttentionWorkerEntryPoint {
    fun sessions(): SessionRepository
    fun repository(): FeedRepository
    fun notifier(): AttentionNotifier
}
