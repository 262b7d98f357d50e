/*
 * Implements the Room database at schema version 3 over two tables, `log_record` and `app_state`.
 * The open delegate creates both tables and records the identity hash in `room_master_table`. On
 * open it checks the columns actually on disk against the expected column lists and reports the
 * first table that differs. Both tables are registered with the invalidation tracker. The 1→2 auto
 * migration is supplied here, and each DAO is built lazily around this same database instance.
 */
package io.almetro.internal.persistence

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
internal class AlmeTroRoomDatabase_Impl : AlmeTroRoomDatabase() {
  /**
   * Built on first `logRecordDao()` call and reused afterwards. Kotlin's default `lazy` is
   * synchronized, so concurrent first calls still yield one instance.
   */
  private val _logRecordDao: Lazy<LogRecordDao> = lazy {
    LogRecordDao_Impl(this)
  }

  /**
   * Same lazy, single-instance rule as the log record DAO, served by `stateDao()`.
   */
  private val _stateDao: Lazy<StateDao> = lazy {
    StateDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 3 must agree with the highest migration target. The first hash string is the value
    // written to `room_master_table` below, which Room compares on open to decide whether the
    // stored schema matches.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "0cd28112065617367c68875200cca478", "2f6e205df35208dceaff399f4dbc3c01") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The `'{}'` default on `metadataJson` must stay identical to the default given during
        // validation, or every open would fail validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `log_record` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `processId` TEXT, `clientCreateDateTimeUtcMillis` INTEGER NOT NULL, `tag` TEXT, `body` TEXT NOT NULL, `metadataJson` TEXT NOT NULL DEFAULT '{}', `severity` TEXT NOT NULL, `eventLogTypeName` TEXT, `createdAtUtcMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_state` (`id` INTEGER NOT NULL, `isAlreadyRegistered` INTEGER NOT NULL, `clientId` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // `INSERT OR REPLACE` on the fixed id 42 keeps exactly one identity row, overwriting it on
        // re-creation.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0cd28112065617367c68875200cca478')")
      }

      // Only the two entity tables are dropped; `room_master_table` is left for `createAllTables`
      // to overwrite.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `log_record`")
        connection.execSQL("DROP TABLE IF EXISTS `app_state`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Without this, observers of `log_record` or `app_state` would not be notified of writes
        // made through this connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step, so migrations that rebuild tables are not disturbed by
        // leftover FTS sync triggers.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds an expected `TableInfo` per table, reads the live one with `read`, and compares
      // them. `app_state` is only checked when `log_record` matches. A failure result carries the
      // table name, entity class, and both descriptions. Success returns `true` with no message.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsLogRecord: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, notNull, primary-key position and default. `id` is position 1,
        // the sole key column; the other columns use 0, meaning they are not in the key.
        _columnsLogRecord.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsLogRecord.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsLogRecord.put("processId", TableInfo.Column("processId", "TEXT", false, 0, null, 1))
        _columnsLogRecord.put("clientCreateDateTimeUtcMillis",
            TableInfo.Column("clientCreateDateTimeUtcMillis", "INTEGER", true, 0, null, 1))
        _columnsLogRecord.put("tag", TableInfo.Column("tag", "TEXT", false, 0, null, 1))
        _columnsLogRecord.put("body", TableInfo.Column("body", "TEXT", true, 0, null, 1))
        // The default is given with its quotes, `'{}'`, because that is how the column default
        // must compare against the value SQLite reports.
        _columnsLogRecord.put("metadataJson", TableInfo.Column("metadataJson", "TEXT", true, 0,
            "'{}'", 1))
        _columnsLogRecord.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, 1))
        _columnsLogRecord.put("eventLogTypeName", TableInfo.Column("eventLogTypeName", "TEXT",
            false, 0, null, 1))
        _columnsLogRecord.put("createdAtUtcMillis", TableInfo.Column("createdAtUtcMillis",
            "INTEGER", true, 0, null, 1))
        // Empty sets mean no foreign keys or indices are expected. Adding either in SQL without
        // listing it here makes the comparison fail.
        val _foreignKeysLogRecord: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLogRecord: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLogRecord: TableInfo = TableInfo("log_record", _columnsLogRecord,
            _foreignKeysLogRecord, _indicesLogRecord)
        val _existingLogRecord: TableInfo = read(connection, "log_record")
        if (!_infoLogRecord.equals(_existingLogRecord)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |log_record(io.almetro.internal.persistence.LogRecordEntity).
              | Expected:
              |""".trimMargin() + _infoLogRecord + """
              |
              | Found:
              |""".trimMargin() + _existingLogRecord)
        }
        val _columnsAppState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // `id` as the integer primary key means `INSERT OR REPLACE` in the state DAO overwrites by
        // id.
        _columnsAppState.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsAppState.put("isAlreadyRegistered", TableInfo.Column("isAlreadyRegistered",
            "INTEGER", true, 0, null, 1))
        _columnsAppState.put("clientId", TableInfo.Column("clientId", "TEXT", true, 0, null, 1))
        val _foreignKeysAppState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAppState: TableInfo = TableInfo("app_state", _columnsAppState,
            _foreignKeysAppState, _indicesAppState)
        val _existingAppState: TableInfo = read(connection, "app_state")
        if (!_infoAppState.equals(_existingAppState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_state(io.almetro.internal.persistence.AppStateEntity).
              | Expected:
              |""".trimMargin() + _infoAppState + """
              |
              | Found:
              |""".trimMargin() + _existingAppState)
        }
        // Reached only when both tables matched their expected descriptions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // No shadow or view mappings; invalidation covers just the two named tables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "log_record", "app_state")
  }

  /**
   * Each DAO reports its converter classes, keyed by the DAO interface; `StateDao_Impl` reports
   * none.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LogRecordDao::class, LogRecordDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StateDao::class, StateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because the one auto migration needs no spec class.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The passed spec map is not read; only the 1→2 auto migration is returned.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(AlmeTroRoomDatabase_AutoMigration_1_2_Impl())
    return _autoMigrations
  }

  public override fun logRecordDao(): LogRecordDao = _logRecordDao.value

  public override fun stateDao(): StateDao = _stateDao.value
}
