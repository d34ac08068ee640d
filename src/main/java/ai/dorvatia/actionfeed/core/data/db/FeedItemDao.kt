package ai.dorvatia.actionfeed.core.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

/** The cached feed rows, shared by every view. */
@Dao
interface FeedItemDao {
    @Upsert
    suspend fun upsertAll(items: List<FeedItemEntity>)

    @Query("SELECT * FROM feed_item ORDER BY occurredAt DESC, itemKey")
    suspend fun all(): List<FeedItemEntity>

    @Query("SELECT * FROM feed_item WHERE itemKey = ?")
    suspend fun get(itemKey: String): FeedItemEntity?

    @Query("SELECT COUNT(*) FROM feed_item")
    suspend fun count(): Int

    @Query("DELETE FROM feed_item WHERE itemKey NOT IN (SELECT itemKey FROM feed_item ORDER BY fetchedAtEpochMs DESC LIMIT ?)")
    suspend fun pruneToNewest(keep: Int)

    @Query("DELETE FROM feed_item")
    suspend fun purge()
}
