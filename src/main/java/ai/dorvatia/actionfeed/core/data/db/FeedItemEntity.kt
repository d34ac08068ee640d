package ai.dorvatia.actionfeed.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One persisted feed item. The item payload is stored serialized in [payloadJson];
 * [type] is kept in its own column.
 */
@Entity(tableName = "feed_item")
public data class FeedItemEntity(
    @PrimaryKey
    val itemKey: String,
    val type: String,
    val candidateState: String?,
    val payloadJson: String,
    val occurredAt: String?,
    val fetchedAtEpochMs: Long,
)
