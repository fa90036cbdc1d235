/*
 * Wraps a UserDao for bookmarks and reading progress. Reads pass straight through as DAO flows or
 * a single suspend lookup. Writes clamp the position fields and stamp the row with the injected
 * clock, which defaults to wall-clock milliseconds.
 */
package com.fenvazo.canon.data

import com.fenvazo.canon.data.db.BookmarkEntity
import com.fenvazo.canon.data.db.ProgressEntity
import com.fenvazo.canon.data.db.UserDao
import com.fenvazo.canon.domain.Block
import com.fenvazo.canon.domain.Plain
import kotlinx.coroutines.flow.Flow

/**
 * 本地个人数据：书签 + 阅读进度。
 *
 * 进度按 (juan, block, offset) 保存。
 */
class UserRepository(private val dao: UserDao, private val clock: () -> Long = System::currentTimeMillis) {

    val bookmarks: Flow<List<BookmarkEntity>> = dao.bookmarks()

    val lastProgress: Flow<ProgressEntity?> = dao.lastProgress()

    suspend fun progress(workId: String): ProgressEntity? = dao.progress(workId)

    suspend fun saveProgress(
        workId: String,
        title: String,
        juan: Int,
        block: Int,
        offset: Int,
        lb: String,
    ) {
        // Negative or zero positions are clamped before storing: juan is raised to at least 1, and
        // block and offset to at least 0. For example, juan 0, block -3, offset 5 is stored as 1,
        // 0, 5.
        dao.putProgress(
            ProgressEntity(
                workId = workId,
                workTitle = title,
                juan = juan.coerceAtLeast(1),
                block = block.coerceAtLeast(0),
                offset = offset.coerceAtLeast(0),
                lb = lb,
                updatedAt = clock(),
            ),
        )
    }

    /**
     * Passes id 0L and returns whatever Long the DAO yields. Only blockIndex is clamped here; juan
     * is stored as given.
     */
    suspend fun addBookmark(
        workId: String,
        title: String,
        juan: Int,
        blockIndex: Int,
        block: Block,
        lb: String,
    ): Long = dao.addBookmark(
        BookmarkEntity(
            id = 0L,
            workId = workId,
            workTitle = title,
            juan = juan,
            block = blockIndex.coerceAtLeast(0),
            lb = lb,
            excerpt = excerpt(block),
            createdAt = clock(),
        ),
    )

    suspend fun deleteBookmark(id: Long) {
        dao.deleteBookmark(id)
    }

    companion object {
        /** 书签摘要：取块纯文本的前若干字。 */
        const val EXCERPT = 40

        /**
         * A null block gives an empty string. The text is trimmed before it is measured, so 40
         * characters are kept whole, while 41 become the first 40 plus "…".
         */
        fun excerpt(block: Block?): String {
            if (block == null) return ""
            val t = Plain.rawText(block).trim()
            return if (t.length <= EXCERPT) t else t.take(EXCERPT) + "…"
        }
    }
}
