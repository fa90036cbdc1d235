/*
 * Stores one catalog category, keyed and ordered by idx.
 */
package com.fenvazo.canon.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "categories")
data class CategoryEntity(@PrimaryKey val idx: Int, val name: String, val count: Int)
