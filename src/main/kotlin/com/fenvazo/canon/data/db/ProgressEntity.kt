package com.fenvazo.canon.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 用户态表：阅读进度。 */
@Entity(tableName = "progress")
data class ProgressEntity(
    @PrimaryKey val workId: String,
    /** 书名快照。 */
    val workTitle: String,
    val juan: Int,
    val block: Int,
    val offset: Int,
    val lb: String?,
    val updatedAt: Long,
)
