/*
 * Keeps the offline catalog in sync with the server. ensure shows local Room data first, then
 * fetches the manifest. Only when there is no cache or the data version changed does it run
 * importCatalog, which downloads the gzip catalog and replaces works, categories and meta in one
 * transaction. loadCache then rebuilds the in-memory list, id map, categories, canons and counts
 * from Room, and state moves between Loading, Ready and Failed. ensure runs entirely under one
 * mutex, so refreshes never overlap, while allWorks, work and the public fields are read without
 * locking.
 */
package com.fenvazo.canon.data

import com.fenvazo.canon.data.db.CatalogWorkEntity
import com.fenvazo.canon.domain.CatalogWork
import androidx.room.withTransaction
import com.fenvazo.canon.data.api.ApiClient
import com.fenvazo.canon.data.api.Manifest
import com.fenvazo.canon.data.db.AppDatabase
import com.fenvazo.canon.data.db.CategoryEntity
import com.fenvazo.canon.data.db.MetaEntity
import com.fenvazo.canon.data.pack.PackDownloader
import com.fenvazo.canon.data.pack.PackReader
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** 目录行转领域对象；逗号分隔的分类与卷列表解析为整数，无法解析的项略过。 */
fun CatalogWorkEntity.toDomain(): CatalogWork = CatalogWork(
    id,
    title,
    alias,
    byline,
    cats.split(',').mapNotNull { it.toIntOrNull() },
    juans,
    chars,
    hosted,
    packBytes,
    packSha256,
    simplified,
    pinyin,
    ord,
    js?.split(",")?.mapNotNull { it.toIntOrNull() },
)

/**
 * 目錄快取：依伺服器 manifest 下載離線目錄、寫入 Room，並於記憶體保留作品索引與摘要。
 */
class CatalogRepository(
    private val db: AppDatabase,
    private val api: ApiClient,
    private val reader: PackReader,
    private val downloader: PackDownloader,
    private val cacheDir: File,
) {
    // Ignores unknown keys, so a stored or fetched manifest with extra fields still decodes.
    private val codec = Json { ignoreUnknownKeys = true }
    // Serializes ensure, so two refreshes cannot import or reload at the same time.
    private val mutex = Mutex()

    private val _state = MutableStateFlow<CatalogState>(CatalogState.Loading)
    val state: StateFlow<CatalogState> = _state
    /**
     * 伺服器遠端最新版本號（抓到 manifest 後寫入）。無網時為 null。
     */
    private val _remoteVersion = MutableStateFlow<String?>(null)
    val remoteVersion: StateFlow<String?> = _remoteVersion

    // Written only by loadCache inside the mutex and read without a lock, hence @Volatile; works
    // stays null until the first load, which ensure checks to skip a repeat load.
    @Volatile private var byId: Map<String, CatalogWork> = emptyMap()
    @Volatile private var works: List<CatalogWork>? = null
    @Volatile var categories: List<CategoryEntity> = emptyList(); private set
    @Volatile var canons: Map<String, String> = emptyMap(); private set
    @Volatile var cbetaVersion: String = ""; private set
    @Volatile var counts: String = ""; private set
    /** 目前的 manifest（取自本機 meta 或網路）；本機未存或無法解析時為 null。 */
    @Volatile var manifest: Manifest? = null
        private set

    /**
     * 確保目錄可用。先以本機資料顯示，再取 manifest；dataVersion 變動才重建。
     * 線上錯誤且本機已有 → 離線續用。
     */
    suspend fun ensure() {
        mutex.withLock {
            val cachedVer = db.catalog().meta(KEY_DV)
            // A cache counts only when a data version is stored and at least one work row exists.
            val hasCache = cachedVer != null && db.catalog().count() > 0
            // 先盡快顯示本機可用資料
            manifest = db.catalog().meta(KEY_MANIFEST)?.let {
                // A stored manifest that fails to decode becomes null instead of aborting ensure.
                runCatching { codec.decodeFromString(Manifest.serializer(), it) }.getOrNull()
            }
            if (hasCache) {
                if (works == null) loadCache()
                _state.value = CatalogState.Ready(cachedVer!!, fromCache = true)
            } else {
                _state.value = CatalogState.Loading
            }

            val fetched = runCatching { api.manifest() }
            val m = fetched.getOrNull()
            // With a cache, the Ready(fromCache = true) state set above is kept and ensure returns
            // without touching the manifest.
            if (m == null) {
                // 抓 manifest 失敗：有快取就續用（脫機）；無快取則 Failed
                if (!hasCache) {
                    _state.value = CatalogState.Failed(
                        fetched.exceptionOrNull()?.message ?: "無法連線"
                    )
                }
                return
            }
            _remoteVersion.value = m.dataVersion

            // Rebuild when there is no cache or the versions differ; with cached v5 and remote v5
            // the import is skipped, but the manifest is still saved and Room reloaded.
            val changed = !(hasCache && m.dataVersion == cachedVer)
            if (changed) {
                // If a rebuild fails while a cache exists, the return leaves manifest, meta and
                // state unchanged, so the old catalog stays Ready.
                runCatching { importCatalog(m) }.onFailure { e ->
                    // 重建失敗：有快取續用，無則 Failed
                    if (!hasCache) _state.value = CatalogState.Failed(e.message ?: "目錄下載失敗")
                    return
                }
            }
            manifest = m
            db.catalog().putMeta(MetaEntity(KEY_MANIFEST, codec.encodeToString(Manifest.serializer(), m)))
            loadCache()
            _state.value = CatalogState.Ready(m.dataVersion, fromCache = false)
        }
    }

    /** 下載並讀取 `catalog.json.gz`、寫入 Room；回傳暫存檔是否已刪除。 */
    private suspend fun importCatalog(m: Manifest): Boolean = withContext(Dispatchers.IO) {
        val catalogRef = m.catalog ?: throw IOException("伺服器目前未提供離線目錄")
        // The file name carries the data version, so different versions do not share one temporary
        // file.
        val tmp = File(cacheDir, "catalog.${m.dataVersion}.json.gz")
        downloader.download(
            url = api.url(catalogRef.url).toString(),
            target = tmp,
            expectedBytes = catalogRef.bytes.takeIf { it > 0 },
            expectedSha256 = catalogRef.sha256.takeIf { it.length == 64 },
        )
        val snap = tmp.inputStream().buffered().use { input ->
            reader.readCatalog(input)
        }
        // 各類別所含作品數
        val perCategory = IntArray(snap.categories.size)
        val rows = snap.works.map { w ->
            for (c in w.categories) if (c in perCategory.indices) perCategory[c]++
            CatalogWorkEntity(
                w.id, w.title, w.alias, w.byline,
                w.categories.joinToString(",", ",", ","),
                w.juans, w.chars, w.hosted, w.packBytes, w.packSha256,
                w.simplified, w.pinyin, w.ord,
                w.juanNumbers?.joinToString(","),
            )
        }
        // Clearing and refilling in one transaction means readers see either the old catalog or
        // the new one; the stored dataVersion comes from the snapshot, not from the manifest.
        db.withTransaction {
            db.catalog().clearWorks()
            db.catalog().clearCategories()
            // Works are inserted in batches of 500 rows.
            rows.chunked(500).forEach { db.catalog().insertWorks(it) }
            db.catalog().insertCategories(snap.categories.mapIndexed { i, name -> CategoryEntity(i, name, perCategory[i]) })
            db.catalog().putMeta(MetaEntity(KEY_DV, snap.dataVersion))
            db.catalog().putMeta(MetaEntity(KEY_CBETA, m.cbetaVersion))
            db.catalog().putMeta(MetaEntity(KEY_COUNTS, "${m.counts.hostedWorks}/${m.counts.juans}"))
            db.catalog().putMeta(MetaEntity(KEY_CANONS, snap.canons.entries.joinToString("\n") { "${it.key}\t${it.value}" }))
        }
        // The delete result becomes importCatalog's return value, which ensure ignores.
        tmp.delete()  // 解析後即刪暫存 .json.gz
    }

    /** 由 Room 載入記憶體索引 / 類別 / 藏經 / meta。 */
    private suspend fun loadCache() {
        val list = db.catalog().all().map { it.toDomain() }
        works = list
        byId = list.associateBy { it.id }
        categories = db.catalog().categories()
        // Each line is key, tab, value; lines that do not split into exactly two parts are
        // dropped, and missing meta gives an empty map.
        canons = db.catalog().meta(KEY_CANONS)?.lines()
            ?.mapNotNull { line -> line.split('\t').let { if (it.size == 2) it[0] to it[1] else null } }
            ?.toMap().orEmpty()
        cbetaVersion = db.catalog().meta(KEY_CBETA).orEmpty()
        counts = db.catalog().meta(KEY_COUNTS).orEmpty()
    }

    fun allWorks(): List<CatalogWork> = works.orEmpty()
    fun work(id: String): CatalogWork? = byId[id]
    // Empty unless the state is Ready.
    fun dataVersion(): String = (_state.value as? CatalogState.Ready)?.dataVersion.orEmpty()

    /** 依類別索引查作品。 */
    suspend fun worksIn(categoryIdx: Int): List<CatalogWork> =
        db.catalog().inCategory(categoryIdx).map { it.toDomain() }

    companion object {
        const val KEY_MANIFEST = "manifest"
        const val KEY_DV = "dataVersion"
        const val KEY_CBETA = "cbetaVersion"
        const val KEY_COUNTS = "counts"
        const val KEY_CANONS = "canons"
    }
}
