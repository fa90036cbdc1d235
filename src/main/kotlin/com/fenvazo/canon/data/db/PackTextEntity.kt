package com.fenvazo.canon.data.db

import androidx.room.Entity

/** pack_text：正文按块存储（原文信息 + norm 共一行）。 */
@Entity(tableName = "pack_text")
data class PackTextEntity(
    @androidx.room.PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val workId: String,
    val gen: String,
    val juan: Int,
    /** 块序。 */
    val block: Int,
    /** 块首行号标记（lb）。 */
    val firstLb: String?,
    /** 换行偏移表（JSON）。 */
    val lbMap: String,
    /** 归一化正文。 */
    val norm: String,
)
