package ai.dorvatia.actionfeed.core.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION",
    "REMOVAL_OF_VAL_FROM_DATA_CLASS", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE",
)
public class CacheMetaDao_Impl(
  db: RoomDatabase,
) : CacheMetaDao {
  private val db: RoomDatabase

  init {
    this.db = db
  }

  private val upsertAdapter: EntityUpsertAdapter<CacheMetaEntity>
  init {
    this.upsertAdapter = EntityUpsertAdapter<CacheMetaEntity>(
      object : EntityInsertAdapter<CacheMetaEntity>() {
        protected override fun createQuery(): String = "INSERT INTO `cache_meta` (`key`,`value`) VALUES (?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: CacheMetaEntity) {
          statement.bindText(1, entity.key)
          statement.bindText(2, entity.value)
        }
      },
      object : EntityDeleteOrUpdateAdapter<CacheMetaEntity>() {
        protected override fun createQuery(): String = "UPDATE `cache_meta` SET `key` = ?,`value` = ? WHERE `key` = ?"

        protected override fun bind(statement: SQLiteStatement, entity: CacheMetaEntity) {
          statement.bindText(1, entity.key)
          statement.bindText(2, entity.value)
          statement.bindText(3, entity.key)
        }
      }
    )
  }

  public override suspend fun put(entity: CacheMetaEntity): Unit = performSuspending(db, false, true) { _connection ->
    upsertAdapter.upsert(_connection, entity)
  }

  public override suspend fun get(key: String): String? {
    val _sql: String = "SELECT value FROM cache_meta WHERE `key` = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step() && !_stmt.isNull(0)) {
          _result = _stmt.getText(0)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun purge(): Unit {
    val _sql: String = "DELETE FROM cache_meta"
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
