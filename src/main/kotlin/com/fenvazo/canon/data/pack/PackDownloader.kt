package com.fenvazo.canon.data.pack

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Streaming OkHttp download into a `.part` file, then size+sha256 verify, then
 * rename onto the target (resume via Range, `Accept-Encoding: identity`,
 * cancel-safe). Resume strategy: a `.part` that already equals
 * [expectedBytes] is accepted unchanged; an oversize one is discarded and
 * re-fetched in full; a partial/missing one resumes with `Range: bytes=N-`
 * (a 416 answer restarts once from zero). Emits (bytes, total) progress every
 * 256 KiB and once at the end of each response.
 */
class PackDownloader(private val http: OkHttpClient) {

    companion object {
        /** `.part` shadow path for [target]. */
        fun partOf(target: File): File = File(target.parentFile, target.name + ".part")

        /** Delete both the `.part` shadow and [target]. */
        fun cancel(target: File) { partOf(target).delete(); target.delete() }

        /** [expectedBytes] / [expectedSha256] null |empty → that check skipped (the
         *  file is deleted on mismatch so a retry refetches cleanly). */
        fun verify(file: File, expectedBytes: Long?, expectedSha256: String?) {
            if (expectedBytes != null && file.length() != expectedBytes) {
                // The length is read before delete, because the deleted file would report 0.
                val actual = file.length(); file.delete()
                throw PackError.SizeMismatch(expectedBytes, actual)
            }
            if (!expectedSha256.isNullOrEmpty()) {
                val actual = sha256(file)
                if (!actual.equals(expectedSha256, ignoreCase = true)) {
                    file.delete(); throw PackError.ChecksumMismatch(expectedSha256, actual)
                }
            }
        }

        /** sha256 hex of [file]. */
        fun sha256(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { s -> val b = ByteArray(65536); while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) } }
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Download [url] to [target] (verified). Returns [target] when verified.
     * Resumes a kept `.part` when present. [onProgress] reports (downloadedBytes,
     * totalBytes) — total = [expectedBytes] when known, otherwise Content-Length
     * (+ the resumed offset for a 206). Cancellation is cooperative via coroutine
     * Job cancellation (checked each read). Throws [PackError.SizeMismatch] /
     * [PackError.ChecksumMismatch] on a bad artifact, [IOException] on network error
     * (the `.part` is KEPT so the next call resumes).
     */
    suspend fun download(
        url: String,
        target: File,
        expectedBytes: Long?,
        expectedSha256: String?,
        onProgress: suspend (downloadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): File {
        val part = partOf(target)
        part.parentFile?.mkdirs()
        // Shared across loop passes, so only one 416 restart is allowed per call. A second 416
        // throws.
        var resumedPastEof = false

        while (true) {
            coroutineContext.ensureActive()
            val have = if (part.exists()) part.length() else 0L
            if (expectedBytes != null) {
                if (have == expectedBytes) break            // already complete → verify
                // The continue re-reads the length as 0, so the next request has no Range header.
                if (have > expectedBytes) { part.delete(); continue }  // oversize → refetch
            }

            val req = Request.Builder().url(url)
                .apply { if (have > 0) header("Range", "bytes=$have-") }
                .header("Accept-Encoding", "identity")
                .build()
            http.newCall(req).execute().use { resp ->
                if (resp.code == 416) {                     // range not satisfiable → restart once
                    if (resumedPastEof) throw IOException("HTTP 416 after restart")
                    // return@use leaves only the response block. With the `.part` deleted, the
                    // size checks below do not break, so the loop re-requests from zero without a
                    // Range header.
                    resumedPastEof = true; part.delete(); return@use
                }
                if (resp.code != 206 && resp.code != 200) throw IOException("HTTP ${resp.code}")
                // A 200 answer means the server ignored Range. In that case the `.part` is
                // rewritten from zero, because append mode below is off.
                val partial = resp.code == 206 && have > 0
                if (partial) {                              // the server must resume at our offset
                    val cr = resp.header("Content-Range") ?: ""
                    val start = Regex("bytes (\\d+)-").find(cr)?.groupValues?.get(1)?.toLongOrNull()
                    // A missing or unparsable Content-Range is accepted. Only a start offset that
                    // differs from the local length is rejected.
                    if (start != null && start != have) throw IOException("unexpected Content-Range $cr")
                }
                val body = resp.body ?: throw IOException("empty body")
                // For example, when 1000 bytes are kept and the 206 Content-Length is 4000, total
                // is 5000.
                val total = expectedBytes ?: if (partial) (body.contentLength() + have) else body.contentLength()
                var downloaded = if (partial) have else 0L
                FileOutputStream(part, partial).use { out ->
                    body.byteStream().use { ins ->
                        val buf = ByteArray(64 * 1024)
                        var lastEmit = 0L
                        while (true) {
                            coroutineContext.ensureActive()
                            val n = ins.read(buf); if (n < 0) break
                            out.write(buf, 0, n); downloaded += n
                            // lastEmit starts at 0 even when resuming, so a resume from at least
                            // 256 KiB reports on its first chunk.
                            if (downloaded - lastEmit >= 256 * 1024) { onProgress(downloaded, total); lastEmit = downloaded }
                        }
                    }
                }
                // Reports the final count of this response even when less than 256 KiB has arrived
                // since the last report.
                onProgress(downloaded, total)
            }

            // Verify once the .part reaches the expected size, or after a finished
            // response when no size is known; otherwise loop (resume or refetch).
            if (expectedBytes != null && part.length() == expectedBytes) break
            if (expectedBytes == null && part.exists()) break
        }

        verify(part, expectedBytes, expectedSha256)
        // renameTo is not guaranteed to replace an existing file, so target is removed first.
        if (target.exists()) target.delete()
        if (!part.renameTo(target)) throw IOException("rename failed")
        return target
    }
}
