/*
 * Stores one catalog work. cats holds the comma-separated category indexes that
 * CatalogDao.inCategory matches, and ord sets list order.
 */
package com.fenvazo.canon.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "works",
    indices = [Index("cats"), Index("byline")],
)
data class CatalogWorkEntity(
    @PrimaryKey val id: String,
    val title: String,
    val alias: String?,
    val byline: String,
    val cats: String,            // 逗号分隔的分类序号
    val juans: Int,
    val chars: Int,
    val hosted: Boolean,
    val packBytes: Long?,
    val packSha256: String?,
    val simplified: String?,
    val pinyin: String?,
    val ord: Int,
    /** 卷结构，可为空 */
    val js: String? = null,
)
