package ai.dorvatia.actionfeed.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One cache bookkeeping value, such as a view's last sync time, under its key. */
@Entity(tableName = "cache_meta")
public data class CacheMetaEntity(
    @PrimaryKey
    val key: String,
    val value: String,
)
