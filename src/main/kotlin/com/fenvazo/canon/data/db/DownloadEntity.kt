package com.fenvazo.canon.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 作品下载状态。 */
@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey val id: String,
    val title: String,
    val state: String,
    val done: Long,
    val total: Long,
    val error: String?,
    val dataVersion: String,
    val updatedAt: Long,
)
