/*
 * Implements the feed item DAO on top of a RoomDatabase, mapping the `feed_item` table to
 * FeedItemEntity rows. Writes go through one upsert adapter that pairs an INSERT with an UPDATE
 * keyed on itemKey. Reads prepare a statement, look up column indexes by name, and copy each row
 * field by field into an entity. Every method runs its SQL inside performSuspending: reads ask for
 * a read-only connection without a transaction, and writes ask for a writable one inside a
 * transaction. Each prepared statement is closed in a finally block, so it is released even when a
 * bind or step throws.
 */
package ai.dorvatia.actionfeed.core.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION",
    "REMOVAL_OF_VAL_FROM_DATA_CLASS", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE",
)
public class FeedItemDao_Impl(
  db: RoomDatabase,
) : FeedItemDao {
  private val db: RoomDatabase

  init {
    this.db = db
  }

  private val upsertAdapter: EntityUpsertAdapter<FeedItemEntity>
  init {
    this.upsertAdapter = EntityUpsertAdapter<FeedItemEntity>(
      object : EntityInsertAdapter<FeedItemEntity>() {
        // The adapter tries this INSERT first. When it hits a primary-key conflict on itemKey, it
        // falls back to the UPDATE below, which gives insert-or-replace semantics without deleting
        // the row.
        protected override fun createQuery(): String = "INSERT INTO `feed_item` (`itemKey`,`type`,`candidateState`,`payloadJson`,`occurredAt`,`fetchedAtEpochMs`) VALUES (?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: FeedItemEntity) {
          statement.bindText(1, entity.itemKey)
          statement.bindText(2, entity.type)
          // candidateState and occurredAt are the only nullable columns, so they bind SQL NULL
          // explicitly. Every other field is bound directly as text or long.
          val _tmpCandidateState: String? = entity.candidateState
          if (_tmpCandidateState == null) {
            statement.bindNull(3)
          } else {
            statement.bindText(3, _tmpCandidateState)
          }
          statement.bindText(4, entity.payloadJson)
          val _tmpOccurredAt: String? = entity.occurredAt
          if (_tmpOccurredAt == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpOccurredAt)
          }
          statement.bindLong(6, entity.fetchedAtEpochMs)
        }
      },
      object : EntityDeleteOrUpdateAdapter<FeedItemEntity>() {
        // This is the fallback after a key conflict. Slot 7 rebinds itemKey for the WHERE clause,
        // so the matching row is overwritten in all six columns; itemKey is rewritten with the
        // same value.
        protected override fun createQuery(): String = "UPDATE `feed_item` SET `itemKey` = ?,`type` = ?,`candidateState` = ?,`payloadJson` = ?,`occurredAt` = ?,`fetchedAtEpochMs` = ? WHERE `itemKey` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: FeedItemEntity) {
          statement.bindText(1, entity.itemKey)
          statement.bindText(2, entity.type)
          val _tmpCandidateState: String? = entity.candidateState
          if (_tmpCandidateState == null) {
            statement.bindNull(3)
          } else {
            statement.bindText(3, _tmpCandidateState)
          }
          statement.bindText(4, entity.payloadJson)
          val _tmpOccurredAt: String? = entity.occurredAt
          if (_tmpOccurredAt == null) {
            statement.bindNull(5)
          } else {
            statement.bindText(5, _tmpOccurredAt)
          }
          statement.bindLong(6, entity.fetchedAtEpochMs)
          statement.bindText(7, entity.itemKey)
        }
      }
    )
  }

  /**
   * Each item is inserted or, if its key already exists, updated in place. If two items in the
   * list share a key, the later one wins.
   */
  public override suspend fun upsertAll(items: List<FeedItemEntity>): Unit = performSuspending(db, false, true) { _connection ->
    upsertAdapter.upsert(_connection, items)
  }

  public override suspend fun all(): List<FeedItemEntity> {
    // Rows are ordered by occurredAt descending, with ties broken by itemKey ascending. occurredAt
    // is text, so it compares as a string, and NULLs come last under DESC. For example, values
    // "b", "a" and NULL come back in the order b, a, NULL.
    val _sql: String = "SELECT * FROM feed_item ORDER BY occurredAt DESC, itemKey"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved once, by name, before stepping, so the order of columns in SELECT *
        // does not matter. A missing column throws here instead of yielding wrong data.
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCandidateState: Int = getColumnIndexOrThrow(_stmt, "candidateState")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfFetchedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "fetchedAtEpochMs")
        val _result: MutableList<FeedItemEntity> = mutableListOf()
        // Each step() advances one row and returns false after the last row, so an empty table
        // gives an empty list.
        while (_stmt.step()) {
          val _item: FeedItemEntity
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCandidateState: String?
          if (_stmt.isNull(_columnIndexOfCandidateState)) {
            _tmpCandidateState = null
          } else {
            _tmpCandidateState = _stmt.getText(_columnIndexOfCandidateState)
          }
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpOccurredAt: String?
          if (_stmt.isNull(_columnIndexOfOccurredAt)) {
            _tmpOccurredAt = null
          } else {
            _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          }
          val _tmpFetchedAtEpochMs: Long
          _tmpFetchedAtEpochMs = _stmt.getLong(_columnIndexOfFetchedAtEpochMs)
          _item = FeedItemEntity(_tmpItemKey,_tmpType,_tmpCandidateState,_tmpPayloadJson,_tmpOccurredAt,_tmpFetchedAtEpochMs)
          _result.add(_item)
        }
        // The last expression of the block is the value performSuspending returns.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(itemKey: String): FeedItemEntity? {
    val _sql: String = "SELECT * FROM feed_item WHERE itemKey = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // itemKey fills the single placeholder in the WHERE clause.
        _stmt.bindText(_argIndex, itemKey)
        val _columnIndexOfItemKey: Int = getColumnIndexOrThrow(_stmt, "itemKey")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCandidateState: Int = getColumnIndexOrThrow(_stmt, "candidateState")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfOccurredAt: Int = getColumnIndexOrThrow(_stmt, "occurredAt")
        val _columnIndexOfFetchedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "fetchedAtEpochMs")
        val _result: FeedItemEntity?
        if (_stmt.step()) {
          val _tmpItemKey: String
          _tmpItemKey = _stmt.getText(_columnIndexOfItemKey)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCandidateState: String?
          if (_stmt.isNull(_columnIndexOfCandidateState)) {
            _tmpCandidateState = null
          } else {
            _tmpCandidateState = _stmt.getText(_columnIndexOfCandidateState)
          }
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpOccurredAt: String?
          if (_stmt.isNull(_columnIndexOfOccurredAt)) {
            _tmpOccurredAt = null
          } else {
            _tmpOccurredAt = _stmt.getText(_columnIndexOfOccurredAt)
          }
          val _tmpFetchedAtEpochMs: Long
          _tmpFetchedAtEpochMs = _stmt.getLong(_columnIndexOfFetchedAtEpochMs)
          _result = FeedItemEntity(_tmpItemKey,_tmpType,_tmpCandidateState,_tmpPayloadJson,_tmpOccurredAt,_tmpFetchedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM feed_item"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the else branch only guards the API shape.
        // The 64-bit count is narrowed to Int.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pruneToNewest(keep: Int): Unit {
    // Keeps the `keep` rows with the largest fetchedAtEpochMs and deletes the rest. This orders by
    // fetch time, not by occurredAt as all() does. For example, with 5 rows and keep = 3, the 2
    // rows fetched earliest are removed. When fetch times tie at the boundary, which rows survive
    // is not determined. With keep = 0, LIMIT 0 selects nothing, so every row is deleted. With a
    // negative keep, SQLite applies no limit and nothing is deleted.
    val _sql: String = "DELETE FROM feed_item WHERE itemKey NOT IN (SELECT itemKey FROM feed_item ORDER BY fetchedAtEpochMs DESC LIMIT ?)"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, keep.toLong())
        // A single step executes the DELETE. Its boolean result is ignored because a DELETE
        // returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun purge(): Unit {
    // Removes every row in one statement, and the table itself remains.
    val _sql: String = "DELETE FROM feed_item"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column is a String, nullable String or Long, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
