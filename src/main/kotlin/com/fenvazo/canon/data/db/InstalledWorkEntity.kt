package com.fenvazo.canon.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 已安装作品（某一代已装好的包）。 */
@Entity(tableName = "installed_work")
data class InstalledWorkEntity(
    @PrimaryKey val workId: String,
    val gen: String,
    val dataVersion: String,
    val title: String,
    val byline: String,
    val packBytes: Long,
    val diskBytes: Long,
    val juans: String,
    val installedAt: Long,
)
