/*
 * Binds the AttentionNotifier interface app-wide, so anything injecting it gets the singleton
 * AndroidAttentionNotifier.
 */
package ai.dorvatia.actionfeed

import ai.dorvatia.actionfeed.core.data.AttentionNotifier
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
abstract class AttentionNotificationModule {
    @Binds
    abstract fun bindAttentionNotifier(impl: AndroidAttentionNotifier): AttentionNotifier
}
