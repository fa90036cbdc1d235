package com.fenvazo.canon.data.pack

import com.fenvazo.canon.domain.Juan
import com.fenvazo.canon.domain.TocEntry

/**
 * Streaming event sink produced while parsing a content pack. The reader
 * emits events one at a time so no juan ever needs to be held fully in memory.
 */
interface PackSink {
    /**
     * Default accepts any header; the installer overrides it to reject a mismatched id.
     */
    @Throws(PackError.WrongWork::class)
    fun header(h: PackHeader) {}

    @Throws(PackError::class)
    fun juan(j: Juan)

    /**
     * Default ignores the table of contents.
     */
    @Throws(PackError::class)
    fun toc(entries: List<TocEntry>) {}
}
