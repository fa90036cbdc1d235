package com.fenvazo.canon.domain

/**
 * [TextRow] 的来源。
 *
 * - [page] 按检索词 [term] 分页取，[limit]/[offset] 分页。
 */
interface TextRowSource {
    suspend fun page(term: String, limit: Int, offset: Int): List<TextRow>
}
