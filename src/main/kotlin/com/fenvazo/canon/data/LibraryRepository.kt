/*
 * Resolves a work's juan list and table of contents, and single juan texts, from an installed pack
 * first and from the network otherwise. structure() memoizes its results in a concurrent map and
 * falls back to the catalog's juan list when offline. juan() saves each downloaded juan under
 * cacheRoot/juan, keyed by data version, work and juan, and trims that folder to the 30 most
 * recently modified files. When offline, juan() reuses a saved copy from any data version.
 */
package com.fenvazo.canon.data

import com.fenvazo.canon.data.api.ApiClient
import com.fenvazo.canon.data.db.AppDatabase
import com.fenvazo.canon.data.pack.BlockJson
import com.fenvazo.canon.data.pack.FilePackStore
import com.fenvazo.canon.data.pack.StreamJsonFactory
import com.fenvazo.canon.domain.Juan
import com.fenvazo.canon.domain.TocEntry
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 体裁与经文读取。优先级：
 *   1. 已安装的分包
 *   2. 内存缓存
 *   3. 线上加载 + LRU 缓存（最近阅读 30 卷，其余删除）
 */
class LibraryRepository(
    private val db: AppDatabase,
    private val api: ApiClient,
    private val store: FilePackStore,
    private val json: StreamJsonFactory,
    private val cacheRoot: File,
    private val catalog: CatalogRepository,
) {
    /**
     * Pack-derived entries are stored here but only non-pack entries are returned below.
     */
    private val structures = ConcurrentHashMap<String, WorkStructure>()

    suspend fun structure(id: String): WorkStructure = withContext(Dispatchers.IO) {
        db.packs().installed(id)?.let { rec ->
            val juans = rec.juans.split(',').mapNotNull { it.toIntOrNull() }
            // A missing TOC file yields an empty TOC rather than an error.
            val toc = store.tocFile(id, rec.gen).takeIf { it.exists() }?.let { f ->
                f.bufferedReader().use { r -> json.open(r).use { p -> BlockJson.readToc(p) } }
            } ?: emptyList()
            return@withContext WorkStructure(juans, toc, fromPack = true)
                .also { structures[id] = it }
        }
        structures[id]?.takeIf { !it.fromPack }?.let { return@withContext it }
        // Any API failure becomes null and selects the offline branch.
        val remote = runCatching { api.toc(id) }.getOrNull()
        if (remote != null) {
            // An empty server list falls back to the catalog, or to [1] when the catalog lacks the
            // work.
            val juans = remote.juans.map { it.juan }.ifEmpty { fallbackJuans(id) }
            WorkStructure(juans, remote.mulu.map { TocEntry(it.indent, it.title, it.juan, it.lb ?: "") }, false)
                .also { structures[id] = it }
        } else {
            WorkStructure(fallbackJuans(id), emptyList(), false) // 离线：使用目录中的卷列表，不写入内存缓存
        }
    }

    private fun fallbackJuans(workId: String): List<Int> =
        catalog.work(workId)?.juanList() ?: listOf(1)

    /**
     * Errors from pack reads, cache writes or parsing end up in the Result instead of being
     * thrown.
     */
    suspend fun juan(id: String, juan: Int): Result<Juan> = withContext(Dispatchers.IO) {
        runCatching {
            db.packs().installed(id)?.let { rec ->
                store.juanFile(id, rec.gen, juan).takeIf { it.exists() }?.let { f ->
                    return@runCatching f.bufferedReader().use { r ->
                        json.open(r).use { p -> BlockJson.readJuan(p) }
                    }
                }
            }
            val dir = File(cacheRoot, "juan").apply { mkdirs() }
            // For example, data version "v3", work "T0001" and juan 2 give "v3_T0001_2.json".
            val cacheFile = File(dir, "${catalog.dataVersion()}_${id}_$juan.json")
            val online = runCatching { api.juanRaw(id, juan) }
            val remoteText = online.getOrNull()
            if (remoteText != null) {
                cacheFile.writeText(remoteText)
                // Trimming runs after the write, so the new file is the newest and survives.
                trimCache(dir)
                return@runCatching json.open(StringReader(remoteText)).use { BlockJson.readJuan(it) }
            }
            // 离线时回退到任意数据版本的缓存副本
            val cached = cacheFile.takeIf { it.exists() }
                ?: dir.listFiles()?.firstOrNull { it.name.endsWith("_${id}_$juan.json") }
                ?: throw (online.exceptionOrNull() ?: IOException("unavailable"))
            // Touching the file marks it as recently read, so the next trim keeps it.
            cached.setLastModified(System.currentTimeMillis())
            cached.bufferedReader().use { r ->
                return@runCatching json.open(r).use { p -> BlockJson.readJuan(p) }
            }
        }
    }

    /**
     * A null listing leaves the folder unchanged.
     */
    private fun trimCache(dir: File) {
        dir.listFiles()?.sortedByDescending { it.lastModified() }
            ?.drop(CACHE_JUANS)?.forEach { it.delete() }
    }

    /**
     * Sizes are summed before deletion, and the return value is the number of bytes freed.
     */
    fun clearCache(): Long {
        var freed = 0L
        File(cacheRoot, "juan").walkTopDown().filter { it.isFile }.forEach { freed += it.length() }
        File(cacheRoot, "juan").deleteRecursively()
        structures.clear()
        return freed
    }

    /** 某卷在该数据版本下是否已有线上快取副本。 */
    fun isJuanCached(id: String, juan: Int, dataVersion: String): Boolean =
        File(cacheRoot, "juan/${dataVersion}_${id}_$juan.json").exists()

    /**
     * Counts regular files only, including nested ones.
     */
    fun cacheBytes(): Long =
        File(cacheRoot, "juan").walkTopDown().filter { it.isFile }.sumOf { it.length() }

    companion object {
        const val CACHE_JUANS = 30
    }
}
