/*
 * Room access for installed packs: installed_work holds one row per work naming its installed gen,
 * while pack_text holds that work's text blocks tagged by gen. Flow reads re-emit whenever the
 * table changes, suspend reads query once, and the Sync methods run on the caller's thread.
 * Replacing a pack means putting the new installed row and text, then clearing the other gens'
 * text.
 */
package com.fenvazo.canon.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PackDao {
    @Query("SELECT * FROM installed_work")
    fun installedFlow(): Flow<List<InstalledWorkEntity>>

    @Query("SELECT * FROM installed_work WHERE workId = :id LIMIT 1")
    fun installedFlow(id: String): Flow<InstalledWorkEntity?>

    @Query("SELECT * FROM installed_work")
    suspend fun installed(): List<InstalledWorkEntity>

    @Query("SELECT * FROM installed_work WHERE workId = :id LIMIT 1")
    suspend fun installed(id: String): InstalledWorkEntity?

    // ── 以下 *Sync 为同步（非 suspend）版本 ──
    @Query("SELECT * FROM installed_work WHERE workId = :id LIMIT 1")
    fun installedSync(id: String): InstalledWorkEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putInstalledSync(e: InstalledWorkEntity)

    /**
     * With no conflict strategy, a clashing row aborts the insert; rowId 0 lets SQLite assign ids.
     */
    @Insert
    fun insertTextSync(rows: List<PackTextEntity>)

    @Query("DELETE FROM pack_text WHERE workId = :id AND gen = :gen")
    fun deleteGenSync(id: String, gen: String)

    /**
     * Deletes every gen but keep; with gens a, b and keep b, only b's blocks remain.
     */
    @Query("DELETE FROM pack_text WHERE workId = :id AND gen <> :keep")
    fun deleteOtherGensSync(id: String, keep: String)

    @Query("DELETE FROM pack_text WHERE workId = :id")
    fun deleteAllTextSync(id: String)

    @Query("DELETE FROM installed_work WHERE workId = :id")
    fun deleteInstalledSync(id: String)

    /**
     * Pattern goes to LIKE unchanged, so the caller adds wildcards, e.g. "%abc%".
     */
    @Query("SELECT workId, juan, firstLb, lbMap, norm FROM pack_text WHERE norm LIKE :pattern LIMIT :limit OFFSET :offset")
    suspend fun search(pattern: String, limit: Int, offset: Int): List<TextRowTuple>
}
