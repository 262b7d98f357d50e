/*
 * Runs the queue's SQL against the log_record table of a RoomDatabase. Inserts go through one
 * insert adapter that binds an entity's ten fields to positional placeholders; each query prepares
 * a statement, binds its arguments, finds the result columns by name and maps each row back to a
 * LogRecordEntity, closing the statement in a finally block. Every method runs through
 * performSuspending: reads pass true and false for its read-only and in-transaction flags, writes
 * pass false and true. Every read and both oldest-first deletes order rows by createdAtUtcMillis
 * ascending, so that column decides what counts as oldest.
 */
package io.almetro.internal.persistence

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
internal class LogRecordDao_Impl(
  __db: RoomDatabase,
) : LogRecordDao {
  /**
   * The database every call hands to performSuspending, which supplies the connection each
   * statement is prepared on.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by insert and insertAll, so its SQL and binding rules apply to
   * both.
   */
  private val __insertAdapterOfLogRecordEntity: EntityInsertAdapter<LogRecordEntity>
  init {
    this.__db = __db
    // insert and insertAll both use ABORT, so one adapter serves them: a duplicate id fails the
    // statement instead of replacing the stored row.
    this.__insertAdapterOfLogRecordEntity = object : EntityInsertAdapter<LogRecordEntity>() {
      // Column order here fixes the bind positions: placeholder 1 is id and 10 is
      // createdAtUtcMillis, and bind must use the same numbers.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `log_record` (`id`,`kind`,`processId`,`clientCreateDateTimeUtcMillis`,`tag`,`body`,`metadataJson`,`severity`,`eventLogTypeName`,`createdAtUtcMillis`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Writes one entity into the prepared INSERT; only processId, tag and eventLogTypeName may
      // be null and bind SQL NULL, while the other text columns bind their values directly.
      protected override fun bind(statement: SQLiteStatement, entity: LogRecordEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        val _tmpProcessId: String? = entity.processId
        if (_tmpProcessId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpProcessId)
        }
        // Timestamps are stored as SQLite integers, so millisecond values keep their full Long
        // range.
        statement.bindLong(4, entity.clientCreateDateTimeUtcMillis)
        val _tmpTag: String? = entity.tag
        if (_tmpTag == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTag)
        }
        statement.bindText(6, entity.body)
        statement.bindText(7, entity.metadataJson)
        statement.bindText(8, entity.severity)
        val _tmpEventLogTypeName: String? = entity.eventLogTypeName
        if (_tmpEventLogTypeName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEventLogTypeName)
        }
        // createdAtUtcMillis is the column the reads and the oldest-first deletes sort by;
        // clientCreateDateTimeUtcMillis is only stored and read back.
        statement.bindLong(10, entity.createdAtUtcMillis)
      }
    }
  }

  /**
   * Single-row write: the not-read-only, in-transaction flags make the insert its own transaction.
   */
  public override suspend fun insert(entity: LogRecordEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLogRecordEntity.insert(_connection, entity)
  }

  /**
   * Every entity is inserted in one transaction, so a duplicate id rolls back the whole list.
   */
  public override suspend fun insertAll(entities: List<LogRecordEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLogRecordEntity.insert(_connection, entities)
  }

  /**
   * Returns the whole table oldest first; an empty table yields an empty list. Rows with the same
   * createdAtUtcMillis come back in an order the SQL leaves open.
   */
  public override suspend fun getAll(): List<LogRecordEntity> {
    // trimMargin drops the blank first and last lines and the margin bars; the remaining
    // whitespace does not change the query.
    val _sql: String = """
        |
        |        SELECT * FROM log_record
        |        ORDER BY createdAtUtcMillis ASC
        |        
        """.trimMargin()
    // Read-only and outside a transaction, per the true and false flags.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once per call, so the SELECT * column order does not
        // matter; a missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfProcessId: Int = getColumnIndexOrThrow(_stmt, "processId")
        val _columnIndexOfClientCreateDateTimeUtcMillis: Int = getColumnIndexOrThrow(_stmt,
            "clientCreateDateTimeUtcMillis")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadataJson")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfEventLogTypeName: Int = getColumnIndexOrThrow(_stmt, "eventLogTypeName")
        val _columnIndexOfCreatedAtUtcMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtUtcMillis")
        val _result: MutableList<LogRecordEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: LogRecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          // Nullable columns are checked with isNull before reading, so a stored NULL becomes
          // Kotlin null rather than being read as text.
          val _tmpProcessId: String?
          if (_stmt.isNull(_columnIndexOfProcessId)) {
            _tmpProcessId = null
          } else {
            _tmpProcessId = _stmt.getText(_columnIndexOfProcessId)
          }
          val _tmpClientCreateDateTimeUtcMillis: Long
          _tmpClientCreateDateTimeUtcMillis = _stmt.getLong(_columnIndexOfClientCreateDateTimeUtcMillis)
          val _tmpTag: String?
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag)
          }
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpMetadataJson: String
          _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpEventLogTypeName: String?
          if (_stmt.isNull(_columnIndexOfEventLogTypeName)) {
            _tmpEventLogTypeName = null
          } else {
            _tmpEventLogTypeName = _stmt.getText(_columnIndexOfEventLogTypeName)
          }
          val _tmpCreatedAtUtcMillis: Long
          _tmpCreatedAtUtcMillis = _stmt.getLong(_columnIndexOfCreatedAtUtcMillis)
          // Arguments are positional, so their order must follow the LogRecordEntity constructor;
          // a swapped pair of String columns would still compile.
          _item = LogRecordEntity(_tmpId,_tmpKind,_tmpProcessId,_tmpClientCreateDateTimeUtcMillis,_tmpTag,_tmpBody,_tmpMetadataJson,_tmpSeverity,_tmpEventLogTypeName,_tmpCreatedAtUtcMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement whether the loop finishes or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit rows, oldest first. SQLite reads LIMIT 0 as no rows and a negative LIMIT
   * as no bound, so limit = -1 returns the whole table.
   */
  public override suspend fun getBatch(limit: Int): List<LogRecordEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM log_record
        |        ORDER BY createdAtUtcMillis ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit is the query's only parameter, bound at position 1 as a Long.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfProcessId: Int = getColumnIndexOrThrow(_stmt, "processId")
        val _columnIndexOfClientCreateDateTimeUtcMillis: Int = getColumnIndexOrThrow(_stmt,
            "clientCreateDateTimeUtcMillis")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadataJson")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfEventLogTypeName: Int = getColumnIndexOrThrow(_stmt, "eventLogTypeName")
        val _columnIndexOfCreatedAtUtcMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtUtcMillis")
        val _result: MutableList<LogRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LogRecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpProcessId: String?
          if (_stmt.isNull(_columnIndexOfProcessId)) {
            _tmpProcessId = null
          } else {
            _tmpProcessId = _stmt.getText(_columnIndexOfProcessId)
          }
          val _tmpClientCreateDateTimeUtcMillis: Long
          _tmpClientCreateDateTimeUtcMillis = _stmt.getLong(_columnIndexOfClientCreateDateTimeUtcMillis)
          val _tmpTag: String?
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag)
          }
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpMetadataJson: String
          _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpEventLogTypeName: String?
          if (_stmt.isNull(_columnIndexOfEventLogTypeName)) {
            _tmpEventLogTypeName = null
          } else {
            _tmpEventLogTypeName = _stmt.getText(_columnIndexOfEventLogTypeName)
          }
          val _tmpCreatedAtUtcMillis: Long
          _tmpCreatedAtUtcMillis = _stmt.getLong(_columnIndexOfCreatedAtUtcMillis)
          _item = LogRecordEntity(_tmpId,_tmpKind,_tmpProcessId,_tmpClientCreateDateTimeUtcMillis,_tmpTag,_tmpBody,_tmpMetadataJson,_tmpSeverity,_tmpEventLogTypeName,_tmpCreatedAtUtcMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same SQL as getBatch with the same binding, so the two return the same rows for the
   * same limit and table.
   */
  public override suspend fun exportLimited(limit: Int): List<LogRecordEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM log_record
        |        ORDER BY createdAtUtcMillis ASC
        |        LIMIT ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfProcessId: Int = getColumnIndexOrThrow(_stmt, "processId")
        val _columnIndexOfClientCreateDateTimeUtcMillis: Int = getColumnIndexOrThrow(_stmt,
            "clientCreateDateTimeUtcMillis")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfMetadataJson: Int = getColumnIndexOrThrow(_stmt, "metadataJson")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfEventLogTypeName: Int = getColumnIndexOrThrow(_stmt, "eventLogTypeName")
        val _columnIndexOfCreatedAtUtcMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtUtcMillis")
        val _result: MutableList<LogRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LogRecordEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpProcessId: String?
          if (_stmt.isNull(_columnIndexOfProcessId)) {
            _tmpProcessId = null
          } else {
            _tmpProcessId = _stmt.getText(_columnIndexOfProcessId)
          }
          val _tmpClientCreateDateTimeUtcMillis: Long
          _tmpClientCreateDateTimeUtcMillis = _stmt.getLong(_columnIndexOfClientCreateDateTimeUtcMillis)
          val _tmpTag: String?
          if (_stmt.isNull(_columnIndexOfTag)) {
            _tmpTag = null
          } else {
            _tmpTag = _stmt.getText(_columnIndexOfTag)
          }
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpMetadataJson: String
          _tmpMetadataJson = _stmt.getText(_columnIndexOfMetadataJson)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpEventLogTypeName: String?
          if (_stmt.isNull(_columnIndexOfEventLogTypeName)) {
            _tmpEventLogTypeName = null
          } else {
            _tmpEventLogTypeName = _stmt.getText(_columnIndexOfEventLogTypeName)
          }
          val _tmpCreatedAtUtcMillis: Long
          _tmpCreatedAtUtcMillis = _stmt.getLong(_columnIndexOfCreatedAtUtcMillis)
          _item = LogRecordEntity(_tmpId,_tmpKind,_tmpProcessId,_tmpClientCreateDateTimeUtcMillis,_tmpTag,_tmpBody,_tmpMetadataJson,_tmpSeverity,_tmpEventLogTypeName,_tmpCreatedAtUtcMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row in the table, whatever its kind or timestamps.
   */
  public override suspend fun countAll(): Int {
    val _sql: String = "SELECT COUNT(*) FROM log_record"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row; the single result column is read by position.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a 64-bit integer; toInt keeps it exact only up to
          // Int.MAX_VALUE rows.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Reached only if the statement yields no row, which leaves the count at zero.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row in one statement inside a transaction; the table and its schema stay.
   */
  public override suspend fun clearAll(): Unit {
    val _sql: String = "DELETE FROM log_record"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the rows whose id is listed, in one statement inside a transaction.
   */
  public override suspend fun deleteByIds(ids: List<String>): Unit {
    // The list parameter becomes one placeholder per id, so the SQL text depends on the call.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM log_record WHERE id IN (")
    // Example: ids ["a", "b", "c"] builds DELETE FROM log_record WHERE id IN (?,?,?). An empty
    // list builds IN (), which SQLite accepts and which matches no row.
    val _inputSize: Int = ids.size
    for (_i: Int in 0 until _inputSize) {
      if (_i > 0) {
        _stringBuilder.append(",")
      }
      _stringBuilder.append("?")
    }
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // SQLite limits how many parameters one statement may bind, so a very long id list can fail
    // when the statement is prepared.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          // Bind positions start at 1 and follow the list order, matching the placeholders built
          // above; ids not in the table are ignored.
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The subquery picks the ids of the count oldest rows and the outer DELETE removes them in one
   * statement. Example: count 2 on rows created at 10, 20, 30 removes those at 10 and 20; count 0
   * removes nothing, and a negative count, read by SQLite as no limit, removes every row.
   */
  public override suspend fun deleteOldest(count: Int): Unit {
    val _sql: String = """
        |
        |        DELETE FROM log_record
        |        WHERE id IN (
        |            SELECT id FROM log_record
        |            ORDER BY createdAtUtcMillis ASC
        |            LIMIT ?
        |        )
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, count.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same oldest-first delete as deleteOldest, but rows whose id is in excludedIds are neither
   * deleted nor counted toward count. An empty excludedIds builds NOT IN (), which matches every
   * row, so the call acts like deleteOldest.
   */
  public override suspend fun deleteOldestExcluding(count: Int, excludedIds: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        |
        |        DELETE FROM log_record
        |        WHERE id IN (
        |            SELECT id FROM log_record
        |            WHERE id NOT IN (""".trimMargin())
    // One placeholder per excluded id; two ids give NOT IN (?,?).
    val _inputSize: Int = excludedIds.size
    for (_i: Int in 0 until _inputSize) {
      if (_i > 0) {
        _stringBuilder.append(",")
      }
      _stringBuilder.append("?")
    }
    _stringBuilder.append("""
        |)
        |            ORDER BY createdAtUtcMillis ASC
        |            LIMIT ?
        |        )
        |        
        """.trimMargin())
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters bind in the order they appear in the SQL: the excluded ids come before the
        // LIMIT, although count is the first function parameter.
        var _argIndex: Int = 1
        for (_item: String in excludedIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Set straight to the LIMIT's position: with two excluded ids the ids bind at 1 and 2 and
        // count binds at 3.
        _argIndex = 1 + _inputSize
        _stmt.bindLong(_argIndex, count.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to a String or Long, so the DAO needs no type
     * converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
