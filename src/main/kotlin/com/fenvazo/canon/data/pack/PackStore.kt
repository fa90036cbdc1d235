package com.fenvazo.canon.data.pack

import com.fenvazo.canon.domain.Juan
import com.fenvazo.canon.domain.TocEntry
import java.io.IOException

/**
 * Persistence target for an installing pack. Writes go to a fresh *generation*
 * that stays pending until [commit], which publishes header + chunks.
 * [abort] discards a pending generation. Splitting header from chunks is what
 * lets the installer reject a wrong-work/stale pack *before* touching live data.
 */
interface PackStore {
    /** Allocate a fresh pending generation id for [workId]. */
    fun newGeneration(workId: String): String
    /** Persist one juan's chunks under [gen] (not yet active). */
    @Throws(IOException::class)
    fun writeJuan(workId: String, gen: String, juan: Juan)
    /**
     * Persist the table of contents under [gen]; like juan chunks it stays inactive until commit
     * and is discarded by abort.
     */
    @Throws(IOException::class)
    fun writeToc(workId: String, gen: String, toc: List<TocEntry>)
    /** Activate [gen] with [header]. */
    fun commit(workId: String, gen: String, header: PackHeader, packBytes: Long, juans: List<Int>)
    /** Discard a pending generation (best-effort cleanup on failure). */
    fun abort(workId: String, gen: String)
}
