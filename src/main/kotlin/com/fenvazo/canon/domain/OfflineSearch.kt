/*
 * Finds every occurrence of a query by fetching candidate rows from TextRowSource a page at a time
 * and scanning each row's normalised text for matches that do not overlap. Each match becomes an
 * OfflineHit holding a context snippet and the lb that covers the match offset. Collection stops
 * at cap, and cancellation is checked before each page is fetched.
 */
package com.fenvazo.canon.domain

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** 检索引擎：仅依赖 [TextRowSource]；子串命中；有上限 + 是否封顶。 */
class OfflineSearch(
    private val source: TextRowSource,
    private val cap: Int = CAP,
    private val pageSize: Int = 50,
) {
    data class Result(val hits: List<OfflineHit>, val capped: Boolean)

    suspend fun search(query: String): Result {
        /**
         * The query goes through the same deletion as the row text, so "a, b" matches stored "ab".
         */
        val term = Normalize.forSearch(query.trim())
        if (term.isEmpty()) return Result(emptyList(), false)
        val hits = ArrayList<OfflineHit>()
        var offset = 0
        coroutineContext.ensureActive()
        var rows = source.page(term, pageSize, offset)
        while (true) {
            for (r in rows) {
                var from = 0
                while (true) {
                    val at = r.norm.indexOf(term, from)
                    if (at < 0) break
                    // The cap is checked only after a further match is found, so capped is true
                    // only when more than cap matches exist.
                    if (hits.size >= cap) return Result(hits, true)
                    hits.add(hitOf(r, at, term.length))
                    // Skipping past the whole match keeps matches from overlapping: "aa" in "aaaa"
                    // matches at 0 and 2.
                    from = at + term.length
                }
            }
            // A short page is taken as the last one; a full page always triggers another fetch.
            if (rows.size < pageSize) return Result(hits, false)
            offset += rows.size
            coroutineContext.ensureActive()
            rows = source.page(term, pageSize, offset)
        }
    }

    companion object {
        const val CAP = 200
        const val CONTEXT = 24

        /**
         * With at=10 and len=4 in a 100-char row, s=0 and e=38, so the snippet holds the first 38
         * chars and matchStart is 10.
         */
        fun hitOf(r: TextRow, at: Int, len: Int): OfflineHit {
            val s = (at - CONTEXT).coerceAtLeast(0)
            val e = (at + len + CONTEXT).coerceAtMost(r.norm.length)
            return OfflineHit(
                r.workId, r.juan,
                Plain.Indexed.lbAt(r.lbMap, at, r.firstLb),
                r.norm.substring(s, e),
                at - s, len,
            )
        }

        /**
         * Backslashes are escaped first so that the escapes added for % and _ are not doubled.
         */
        fun likePattern(term: String): String =
            "%" + term.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
    }
}
