/*
 * Holds one HTML definition of a word from dictionary dict. A word may repeat across rows, and
 * rowId 0 lets SQLite assign the key.
 */
package com.fenvazo.canon.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "dict_entries", indices = [Index("word"), Index("dict")])
data class DictEntryEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val dict: Int,
    val word: String,
    val html: String,            // 词条 HTML 释义
)
