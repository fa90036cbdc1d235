package com.fenvazo.canon.data.pack

import com.fenvazo.canon.domain.Juan
import com.fenvazo.canon.domain.TocEntry
import java.io.File

class PackInstaller(
    private val reader: PackReader,
    private val store: PackStore,
) {
    /**
     * Install a pack file as [workId]. The reader must emit a header whose
     * id matches; otherwise [PackError.WrongWork]. Optionally verify the pack's
     * dataVersion equals [expectedDataVersion];
     * mismatch is [PackError.Corrupt] so the previous version stays intact.
     * Writes go to a fresh generation; commit publishes it.
     */
    fun install(
        workId: String,
        file: File,
        expectedDataVersion: String? = null,
    ): PackHeader {
        // Everything written below lands in this pending generation; live data stays untouched
        // until commit.
        val gen = store.newGeneration(workId)
        var header: PackHeader? = null
        val juanNums = mutableListOf<Int>()
        return try {
            // The 64 KiB buffer is for read throughput; use closes the file before commit or abort
            // runs.
            file.inputStream().buffered(65536).use { stream ->
                reader.readPack(stream, object : PackSink {
                    @Throws(PackError.WrongWork::class)
                    override fun header(h: PackHeader) {
                        // Throwing inside the sink stops parsing at the header, so no data from
                        // another work reaches commit.
                        if (h.id != workId) throw PackError.WrongWork(workId, h.id)
                        header = h
                    }

                    @Throws(PackError::class)
                    override fun juan(j: Juan) {
                        wrapStorage { store.writeJuan(workId, gen, j) }
                        // Recorded only after the write succeeded; commit receives numbers in
                        // emission order, duplicates kept.
                        juanNums += j.juan
                    }

                    @Throws(PackError::class)
                    override fun toc(entries: List<TocEntry>) {
                        wrapStorage { store.writeToc(workId, gen, entries) }
                    }
                })
            }
            // Juans may already be written when no header arrived; the catch block aborts them.
            val h = header ?: throw PackError.Corrupt("pack without header")
            // A header with an empty dataVersion is accepted without comparison.
            if (expectedDataVersion != null && h.dataVersion.isNotEmpty() && h.dataVersion != expectedDataVersion) {
                throw PackError.Corrupt("dataVersion ${h.dataVersion} != $expectedDataVersion")
            }
            // file.length() is passed as the pack size in bytes.
            wrapStorage { store.commit(workId, gen, h, file.length(), juanNums) }
            h
        } catch (t: Throwable) {
            // A cleanup failure is swallowed so the original error is the one rethrown.
            runCatching { store.abort(workId, gen) }
            // Parse and read failures become Corrupt with the cause attached.
            throw if (t is PackError) t else PackError.Corrupt(t.message ?: t.javaClass.simpleName, t)
        }
    }

    /** Runs [block], converting the IOException/SQLException a storage write can throw into [PackError.Storage]. */
    @Throws(PackError::class)
    private inline fun wrapStorage(block: () -> Unit) {
        try {
            block()
        } catch (e: PackError) {
            throw e
        } catch (e: java.io.IOException) {
            throw PackError.Storage(e)
        } catch (e: android.database.SQLException) {
            throw PackError.Storage(e)
        }
    }
}
