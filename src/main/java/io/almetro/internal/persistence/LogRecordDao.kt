/*
 * Room queries for the log_record table, which is read and trimmed oldest first by
 * createdAtUtcMillis. Rows are inserted, read in limited oldest-first pages, then removed by id or
 * by age. deleteOldestExcluding trims old rows while sparing the given ids.
 */
package io.almetro.internal.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface LogRecordDao {

    @Insert
    suspend fun insert(entity: LogRecordEntity)

    /**
     * With ABORT, a row that breaks a key or unique constraint makes the call throw instead of
     * replacing the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAll(entities: List<LogRecordEntity>)

    @Query(
        """
        SELECT * FROM log_record
        ORDER BY createdAtUtcMillis ASC
        """
    )
    suspend fun getAll(): List<LogRecordEntity>

    @Query(
        """
        SELECT * FROM log_record
        ORDER BY createdAtUtcMillis ASC
        LIMIT :limit
        """
    )
    /**
     * Returns the same rows as exportLimited. Rows with equal createdAtUtcMillis come back in no
     * fixed order, and in SQLite a negative limit means no limit.
     */
    suspend fun getBatch(limit: Int): List<LogRecordEntity>

    @Query(
        """
        SELECT * FROM log_record
        ORDER BY createdAtUtcMillis ASC
        LIMIT :limit
        """
    )
    suspend fun exportLimited(limit: Int): List<LogRecordEntity>

    @Query("SELECT COUNT(*) FROM log_record")
    suspend fun countAll(): Int

    @Query("DELETE FROM log_record")
    suspend fun clearAll()

    @Query("DELETE FROM log_record WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    @Query(
        """
        DELETE FROM log_record
        WHERE id IN (
            SELECT id FROM log_record
            ORDER BY createdAtUtcMillis ASC
            LIMIT :count
        )
        """
    )
    /**
     * Removes the rows getBatch(count) would select, unless timestamps tie at the cut-off; a count
     * of 0 removes nothing.
     */
    suspend fun deleteOldest(count: Int)

    @Query(
        """
        DELETE FROM log_record
        WHERE id IN (
            SELECT id FROM log_record
            WHERE id NOT IN (:excludedIds)
            ORDER BY createdAtUtcMillis ASC
            LIMIT :count
        )
        """
    )
    /**
     * Excluded ids are dropped before the limit applies. For example, with rows a, b, c, d oldest
     * first, excludedIds [a] and count 2, rows b and c are deleted.
     */
    suspend fun deleteOldestExcluding(count: Int, excludedIds: List<String>)
}
