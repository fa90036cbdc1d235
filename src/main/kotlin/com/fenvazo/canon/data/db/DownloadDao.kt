/*
 * Tracks download rows by id. The Flow queries emit again whenever the downloads table changes,
 * and put replaces any row with the same key.
 */
package com.fenvazo.canon.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DownloadDao {
    @Query("SELECT * FROM downloads") fun all(): Flow<List<DownloadEntity>>
    /**
     * Emits null while no row has this id, for example after delete.
     */
    @Query("SELECT * FROM downloads WHERE id = :id") fun flow(id: String): Flow<DownloadEntity?>
    @Query("SELECT * FROM downloads WHERE id = :id") suspend fun get(id: String): DownloadEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun put(d: DownloadEntity)
    @Query("DELETE FROM downloads WHERE id = :id") suspend fun delete(id: String)
}
