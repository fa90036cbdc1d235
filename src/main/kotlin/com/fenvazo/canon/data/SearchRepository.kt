package com.fenvazo.canon.data

import com.fenvazo.canon.data.api.ApiClient
import com.fenvazo.canon.data.api.FtsHits
import com.fenvazo.canon.data.api.FtsWorks
import com.fenvazo.canon.data.db.PackDao
import com.fenvazo.canon.domain.CatalogWork
import com.fenvazo.canon.domain.OfflineSearch
import com.fenvazo.canon.domain.TextRow
import com.fenvazo.canon.domain.TextRowSource
import com.fenvazo.canon.domain.TitleSearch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Search routing: local title match over the catalog, online full-text search through the API,
 * and offline search over installed packs via [OfflineSearch].
 */
class SearchRepository(
    private val api: ApiClient,
    private val packs: PackDao,
    private val catalog: CatalogRepository,
) {
    /**
     * Adapts the pack DAO to OfflineSearch paging: the term becomes a LIKE pattern first, and rows
     * are reduced to TextRow fields.
     */
    private val offline = OfflineSearch(object : TextRowSource {
        override suspend fun page(term: String, limit: Int, offset: Int): List<TextRow> =
            packs.search(OfflineSearch.likePattern(term), limit, offset)
                .map { TextRow(it.workId, it.juan, it.firstLb, it.lbMap, it.norm) }
    })

    /** Local title/ID match over all catalog works. */
    suspend fun titles(q: String): List<CatalogWork> = withContext(Dispatchers.Default) {
        // Title matching scans the whole catalog in memory, so it runs on the CPU pool.
        TitleSearch.search(catalog.allWorks(), q)
    }

    suspend fun ftsWorks(term: String): FtsWorks = api.ftsWorks(term)
    suspend fun ftsInWork(id: String, term: String): FtsHits = api.ftsInWork(id, term)

    /**
     * Pack queries read the database, so this runs on IO.
     */
    suspend fun installed(q: String): OfflineSearch.Result = withContext(Dispatchers.IO) { offline.search(q) }
}
