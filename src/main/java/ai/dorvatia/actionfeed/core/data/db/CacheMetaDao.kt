package ai.dorvatia.actionfeed.core.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface CacheMetaDao {
    @Query("SELECT value FROM cache_meta WHERE `key` = ?")
    suspend fun get(key: String): String?

    @Upsert
    suspend fun put(entity: CacheMetaEntity)

    @Query("DELETE FROM cache_meta")
    suspend fun purge()
}
