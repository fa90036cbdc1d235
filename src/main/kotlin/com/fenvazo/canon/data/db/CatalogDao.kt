/*
 * Reads and rewrites the catalog of works and categories, plus a key-value meta table. Inserts
 * replace any row with the same primary key, so a refresh can either clear both tables and insert
 * again or insert over the existing rows.
 */
package com.fenvazo.canon.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertWorks(w: List<CatalogWorkEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertCategories(c: List<CategoryEntity>)

    @Query("DELETE FROM works") suspend fun clearWorks()
    @Query("DELETE FROM categories") suspend fun clearCategories()

    @Query("SELECT * FROM categories ORDER BY idx") suspend fun categories(): List<CategoryEntity>
    @Query("SELECT * FROM works ORDER BY ord") suspend fun all(): List<CatalogWorkEntity>
    /**
     * cats is a comma-separated list of category indexes. Wrapping both sides in commas makes idx
     * 1 match "3,1,12" through ",3,1,12," but not "12", because ",12," does not contain ",1,".
     */
    @Query("SELECT * FROM works WHERE ',' || cats || ',' LIKE '%,' || :idx || ',%' ORDER BY ord")
    suspend fun inCategory(idx: Int): List<CatalogWorkEntity>
    @Query("SELECT * FROM works WHERE id = :id") suspend fun get(id: String): CatalogWorkEntity?
    @Query("SELECT * FROM works WHERE id IN (:ids)") suspend fun getMany(ids: List<String>): List<CatalogWorkEntity>
    @Query("SELECT COUNT(*) FROM works") suspend fun count(): Int

    @Query("SELECT value FROM meta WHERE key = :key") suspend fun meta(key: String): String?
    /** 元数据变更流 */
    @Query("SELECT value FROM meta WHERE key = :key") fun metaFlow(key: String): Flow<String?>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun putMeta(m: MetaEntity)
}
