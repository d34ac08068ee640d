package ai.dorvatia.actionfeed.core.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

/** The app's offline cache: feed items and their sync bookkeeping. */
@Database(entities = [FeedItemEntity::class, CacheMetaEntity::class], version = 1, exportSchema = false)
abstract class ActionFeedDatabase : RoomDatabase() {
    abstract fun feedItemDao(): FeedItemDao

    abstract fun cacheMetaDao(): CacheMetaDao
}
