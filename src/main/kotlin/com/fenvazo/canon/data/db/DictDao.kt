/*
 * Looks up dictionary entries by prefix, substring or exact word, and bulk-loads dictionaries. The
 * Sync methods are blocking calls that must run off the main thread.
 */
package com.fenvazo.canon.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DictDao {
    /** 前缀查词 */
    @Query("SELECT DISTINCT word FROM dict_entries WHERE word LIKE :prefix || '%' ORDER BY word LIMIT :limit")
    suspend fun prefix(prefix: String, limit: Int): List<String>

    /** 取某词在各已安装词典中的释义（按词典序） */
    @Query("SELECT e.dict AS dictId, n.name AS dictName, e.html AS html " +
        "FROM dict_entries e JOIN dict_names n ON n.id = e.dict " +
        "WHERE e.word = :word ORDER BY e.dict, e.rowId")
    /**
     * The inner join drops any entry whose dict id has no dict_names row. Within one dictionary,
     * rowId keeps entries in insertion order.
     */
    suspend fun lookup(word: String): List<DictRow>

    @Query("SELECT DISTINCT word FROM dict_entries WHERE word LIKE '%' || :term || '%' LIMIT :limit")
    suspend fun contains(term: String, limit: Int): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE) fun insertNamesSync(n: List<DictNameEntity>)
    @Insert fun insertEntriesSync(e: List<DictEntryEntity>)
    @Query("DELETE FROM dict_entries") fun clearEntriesSync()
    @Query("DELETE FROM dict_names") fun clearNamesSync()
    @Query("SELECT COUNT(*) FROM dict_entries") suspend fun count(): Int
}
