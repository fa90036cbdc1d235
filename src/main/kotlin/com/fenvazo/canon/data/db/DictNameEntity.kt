/*
 * Maps a dictionary id, as used by DictEntryEntity.dict, to its name.
 */
package com.fenvazo.canon.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "dict_names")
data class DictNameEntity(@PrimaryKey val id: Int, val name: String)
