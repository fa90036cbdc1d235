/*
 * Keeps installed work packs on disk, one directory per work holding generation subdirectories,
 * and indexes each block's normalized text into database rows. A caller gets a generation from
 * newGeneration, fills it with writeJuan and writeToc, then either commit makes it the installed
 * one and removes the others, or abort discards it. Paths always pass the work id through safe, so
 * the directory layout and the database rows share the same workId and gen keys.
 */
package com.fenvazo.canon.data.pack

import com.fenvazo.canon.data.db.AppDatabase
import com.fenvazo.canon.data.db.InstalledWorkEntity
import com.fenvazo.canon.data.db.PackTextEntity
import com.fenvazo.canon.domain.Juan
import com.fenvazo.canon.domain.Plain
import com.fenvazo.canon.domain.TocEntry
import java.io.File
import java.io.IOException
import java.util.UUID

class FilePackStore(private val root: File, private val db: AppDatabase) : PackStore {

    /**
     * Because safe maps every character outside letters, digits, underscore and hyphen to "_", ids
     * like "a/b" and "a.b" both resolve to directory "a_b".
     */
    fun genDir(workId: String, gen: String) = File(File(root, safe(workId)), gen)
    fun juanFile(workId: String, gen: String, juan: Int) = File(genDir(workId, gen), "$juan.json")
    fun tocFile(workId: String, gen: String) = File(genDir(workId, gen), "toc.json")

    override fun newGeneration(workId: String): String {
        // The name is "g", then the current millis in base 36, then the first six characters of a
        // random UUID.
        val gen = "g" + System.currentTimeMillis().toString(36) + UUID.randomUUID().toString().take(6)
        genDir(workId, gen).mkdirs()
        return gen
    }

    @Throws(IOException::class)
    override fun writeJuan(workId: String, gen: String, juan: Juan) {
        val f = juanFile(workId, gen, juan.juan)
        // Write to a temporary file first, then move it into place.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.bufferedWriter().use { w ->
            w.write("{\"juan\":${juan.juan},\"title\":"); BlockJson.writeString(juan.title, w)
            if (juan.updated != null) { w.write(",\"updated\":"); BlockJson.writeString(juan.updated, w) }
            w.write(",\"blocks\":"); BlockJson.writeBlocks(juan.blocks, w); w.write("}")
        }
        // A failed rename throws before any text rows are inserted, so the database holds nothing
        // for this juan.
        if (!tmp.renameTo(f)) throw IOException("rename failed: $f")

        // Blocks whose normalized text is empty get no row, but i still counts them, so the stored
        // indices match positions in juan.blocks.
        val rows = juan.blocks.mapIndexedNotNull { i, b ->
            val ix = Plain.indexed(b)
            if (ix.norm.isNotEmpty())
                PackTextEntity(0L, workId, gen, juan.juan, i, ix.lbs.firstOrNull(), ix.encodeMap(), ix.norm)
            else null
        }
        // All rows go in one transaction, in batches of 400; for example 1000 rows insert as 400,
        // 400, 200.
        db.runInTransaction { rows.chunked(400).forEach { db.packs().insertTextSync(it) } }
    }

    @Throws(IOException::class)
    override fun writeToc(workId: String, gen: String, toc: List<TocEntry>) {
        tocFile(workId, gen).bufferedWriter().use { w ->
            w.write("[")
            toc.forEachIndexed { i, t ->
                if (i > 0) w.write(",")
                w.write("{\"indent\":${t.indent},\"juan\":${t.juan},\"title\":")
                BlockJson.writeString(t.title, w)
                w.write(",\"lb\":"); BlockJson.writeString(t.lb, w)
                w.write("}")
            }
            w.write("]")
        }
    }

    override fun commit(workId: String, gen: String, header: PackHeader, packBytes: Long, juans: List<Int>) {
        // This is the size on disk of this generation's files, stored next to the caller-supplied
        // packBytes.
        val bytes = genDir(workId, gen).walkTopDown().filter { it.isFile }.sumOf { it.length() }
        db.runInTransaction {
            db.packs().putInstalledSync(InstalledWorkEntity(
                workId, gen, header.dataVersion,
                header.title, header.byline,
                packBytes, bytes,
                juans.joinToString(","),
                System.currentTimeMillis()
            ))
            // The installed record and the text cleanup change together, and old directories are
            // removed only after that transaction.
            db.packs().deleteOtherGensSync(workId, gen)
        }
        // Remove every other generation directory of this work.
        File(root, safe(workId)).listFiles()?.filter { it.name != gen }?.forEach { it.deleteRecursively() }
    }

    override fun abort(workId: String, gen: String) {
        db.runInTransaction { db.packs().deleteGenSync(workId, gen) }
        genDir(workId, gen).deleteRecursively()
    }

    /**
     * Removes the installed record and text rows for every generation of the work, then its whole
     * directory.
     */
    fun delete(workId: String) {
        db.runInTransaction {
            db.packs().deleteInstalledSync(workId)
            db.packs().deleteAllTextSync(workId)
        }
        File(root, safe(workId)).deleteRecursively()
    }

    /**
     * Counts every file under root, including leftover .tmp files and uncommitted generations.
     */
    fun totalBytes(): Long = root.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    private fun safe(id: String) = id.replace(Regex("[^A-Za-z0-9_-]"), "_")
}
