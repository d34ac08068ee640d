package ai.dorvatia.actionfeed.di

import ai.dorvatia.actionfeed.BuildConfig
import ai.dorvatia.actionfeed.core.network.ActionFeedOrigin
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /** The backend origin the build was configured with. */
    @Provides
    @ActionFeedOrigin
    fun origin(): String = BuildConfig.APP_ORIGIN
}
