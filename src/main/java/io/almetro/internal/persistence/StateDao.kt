/*
 * Declares the reads and writes on `app_state`. A write replaces any row with the same id, so one
 * id holds one state.
 */
package io.almetro.internal.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * DAO for persisting and reading the app installation identity and registration state.
 */
@Dao
internal interface StateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setAppState(entity: AppStateEntity)

    @Query("SELECT * FROM app_state WHERE id = :id LIMIT 1")
    suspend fun getAppState(id: Int): AppStateEntity?

    @Query("""
        SELECT * FROM app_state
        WHERE isAlreadyRegistered = 1 AND clientId != ''
        ORDER BY id DESC
        LIMIT 1
        """)
    /**
     * Returns the highest-id row that is registered with a non-empty `clientId`, or null when no
     * row qualifies.
     */
    suspend fun getLatestRegisteredAppState(): AppStateEntity?

    @Query("DELETE FROM app_state")
    suspend fun clearAll()
}
