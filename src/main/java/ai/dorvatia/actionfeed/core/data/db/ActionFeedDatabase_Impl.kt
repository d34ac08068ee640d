package ai.dorvatia.actionfeed.core.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION",
    "REMOVAL_OF_VAL_FROM_DATA_CLASS", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_VARIABLE",
)
public class ActionFeedDatabase_Impl : ActionFeedDatabase() {
  private val _feedItemDao: Lazy<FeedItemDao> = lazy {
    FeedItemDao_Impl(this)
  }

  private val _cacheMetaDao: Lazy<CacheMetaDao> = lazy {
    CacheMetaDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `feed_item` (`itemKey` TEXT NOT NULL, `type` TEXT NOT NULL, `candidateState` TEXT, `payloadJson` TEXT NOT NULL, `occurredAt` TEXT, `fetchedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`itemKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cache_meta` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `feed_item`")
        connection.execSQL("DROP TABLE IF EXISTS `cache_meta`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "feed_item", "cache_meta")
  }

  public override fun clearAllTables() {
    super.performClear(false, "feed_item", "cache_meta")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(FeedItemDao::class, FeedItemDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CacheMetaDao::class, CacheMetaDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun feedItemDao(): FeedItemDao = _feedItemDao.value

  public override fun cacheMetaDao(): CacheMetaDao = _cacheMetaDao.value

  private companion object {
    const val IDENTITY_HASH: String = "5b1f0c3e9d7a4b2c8e6f1a0d3c5b7e92"
  }
}
