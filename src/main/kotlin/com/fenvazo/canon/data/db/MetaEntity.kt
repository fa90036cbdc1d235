package com.fenvazo.canon.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 键值元数据（dataVersion、manifest 等）。 */
@Entity(tableName = "meta")
data class MetaEntity(@PrimaryKey val key: String, val value: String)
