/*
 * Room access to user state: one progress row per work, overwritten on each save, and bookmarks
 * listed newest first.
 */
package com.fenvazo.canon.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface UserDao {
    @Query("SELECT * FROM progress WHERE workId = :id LIMIT 1")
    suspend fun progress(id: String): ProgressEntity?

    @Query("SELECT * FROM progress ORDER BY updatedAt DESC LIMIT 1")
    fun lastProgress(): Flow<ProgressEntity?>

    /**
     * REPLACE keeps one row per workId, so lastProgress re-emits the latest save.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putProgress(p: ProgressEntity)

    @Query("SELECT * FROM bookmarks ORDER BY createdAt DESC")
    fun bookmarks(): Flow<List<BookmarkEntity>>

    /**
     * Returns the new row id, the value deleteBookmark takes.
     */
    @Insert
    suspend fun addBookmark(b: BookmarkEntity): Long

    @Query("DELETE FROM bookmarks WHERE id = :id")
    suspend fun deleteBookmark(id: Long)
}
