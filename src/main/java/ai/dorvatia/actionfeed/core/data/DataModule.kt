/*
 * Wires the data layer into Hilt's singleton component: it supplies the preferences store, one
 * Room database and its two DAOs, and the clock, and binds the feed repository and APK inspector
 * interfaces to their concrete classes.
 */
package ai.dorvatia.actionfeed.core.data

import ai.dorvatia.actionfeed.core.data.db.ActionFeedDatabase
import ai.dorvatia.actionfeed.core.data.db.CacheMetaDao
import ai.dorvatia.actionfeed.core.data.db.FeedItemDao

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.room.Room

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DataModule {
    @Provides
    @Singleton
    fun preferencesDataStore(
        @ApplicationContext context: Context,
    ): DataStore<Preferences> = context.actionFeedPrefs

    @Provides
    @Singleton
    fun database(
        @ApplicationContext context: Context,
    ): ActionFeedDatabase = Room.databaseBuilder(context, ActionFeedDatabase::class.java, "actionfeed.db").build()

    @Provides
    fun feedItemDao(db: ActionFeedDatabase): FeedItemDao = db.feedItemDao()

    @Provides
    fun cacheMetaDao(db: ActionFeedDatabase): CacheMetaDao = db.cacheMetaDao()

    // Wall-clock source; injected so it can be replaced.
    @Provides
    fun clock(): Clock = Clock { System.currentTimeMillis() }

    /**
     * Exposes the implementation under its interface, so dependents ask for FeedRepository and get
     * one shared instance.
     */
    @Provides
    @Singleton
    fun feedRepository(impl: DefaultFeedRepository): FeedRepository = impl

    @Provides
    @Singleton
    fun apkInspector(impl: PackageManagerApkInspector): ApkInspector = impl
}
