/*
 * Implements the state DAO over the shared Room database. Writes go through one insert adapter
 * using `INSERT OR REPLACE`, while each query prepares its own statement. Every statement is
 * closed in `finally`. Writes run as non-read-only work inside a transaction; reads run read-only
 * without one.
 */
package io.almetro.internal.persistence

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
internal class StateDao_Impl(
  __db: RoomDatabase,
) : StateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAppStateEntity: EntityInsertAdapter<AppStateEntity>
  init {
    this.__db = __db
    // The adapter is created once and reused by every `setAppState` call; its bind order must
    // match the column order in the insert SQL.
    this.__insertAdapterOfAppStateEntity = object : EntityInsertAdapter<AppStateEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_state` (`id`,`isAlreadyRegistered`,`clientId`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AppStateEntity) {
        statement.bindLong(1, entity.id.toLong())
        // The Boolean is stored as 1 or 0, matching the `isAlreadyRegistered = 1` filter used by
        // the queries.
        val _tmp: Int = if (entity.isAlreadyRegistered) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindText(3, entity.clientId)
      }
    }
  }

  /**
   * Arguments mean not read-only and in a transaction, so a replace either fully applies or not at
   * all.
   */
  public override suspend fun setAppState(entity: AppStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppStateEntity.insert(_connection, entity)
  }

  public override suspend fun getAppState(id: Int): AppStateEntity? {
    val _sql: String = "SELECT * FROM app_state WHERE id = ? LIMIT 1"
    // Read-only with no transaction. Column lookups throw if the result lacks a named column.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsAlreadyRegistered: Int = getColumnIndexOrThrow(_stmt,
            "isAlreadyRegistered")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _result: AppStateEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpIsAlreadyRegistered: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAlreadyRegistered).toInt()
          // Any non-zero value reads as true, so 1 and other stored integers both map to
          // registered.
          _tmpIsAlreadyRegistered = _tmp != 0
          val _tmpClientId: String
          // `clientId` is NOT NULL in the schema, so a non-null String is expected here.
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          _result = AppStateEntity(_tmpId,_tmpIsAlreadyRegistered,_tmpClientId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLatestRegisteredAppState(): AppStateEntity? {
    // `trimMargin` leaves blank leading and trailing lines and indentation, which SQLite ignores.
    val _sql: String = """
        |
        |        SELECT * FROM app_state
        |        WHERE isAlreadyRegistered = 1 AND clientId != ''
        |        ORDER BY id DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsAlreadyRegistered: Int = getColumnIndexOrThrow(_stmt,
            "isAlreadyRegistered")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "clientId")
        val _result: AppStateEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpIsAlreadyRegistered: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAlreadyRegistered).toInt()
          _tmpIsAlreadyRegistered = _tmp != 0
          val _tmpClientId: String
          _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          _result = AppStateEntity(_tmpId,_tmpIsAlreadyRegistered,_tmpClientId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll(): Unit {
    val _sql: String = "DELETE FROM app_state"
    // A write inside a transaction. A single `step` runs the delete, and there is no result to
    // read.
    return performSuspending(__db, false, true) { _connection ->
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
     * Empty: every column maps directly to a built-in SQLite type, so no converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
