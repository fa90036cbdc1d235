/*
 * Declares the Room database that holds the catalog, dictionary, pack, metadata, bookmark,
 * progress and download tables, and hands out one DAO for each area.
 */
package com.fenvazo.canon.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Any change to these entities must raise version. open registers no migrations, so Room will not
 * open a file left at another version.
 */
@Database(
    entities = [
        CategoryEntity::class, CatalogWorkEntity::class, DictNameEntity::class,
        DictEntryEntity::class, InstalledWorkEntity::class, PackTextEntity::class, MetaEntity::class,
        BookmarkEntity::class, ProgressEntity::class, DownloadEntity::class,
    ],
    version = 10, exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun catalog(): CatalogDao
    abstract fun dict(): DictDao
    abstract fun packs(): PackDao
    abstract fun user(): UserDao
    abstract fun downloads(): DownloadDao

    companion object {
        /**
         * Each call builds a separate instance over canon.db. Write-ahead logging lets reads run
         * while a write is in progress.
         */
        fun open(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "canon.db")
                .setJournalMode(JournalMode.WRITE_AHEAD_LOGGING)
                .build()
    }
}
