package com.fenvazo.canon.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 书签：记录具体卷与句行。 */
@Entity(tableName = "bookmarks")
data class BookmarkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val workId: String,
    val workTitle: String,
    val juan: Int,
    val block: Int,
    /** 行锚点，可为空 */
    val lb: String?,
    val excerpt: String,
    val createdAt: Long,
)
