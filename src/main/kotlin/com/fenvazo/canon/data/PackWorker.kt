/*
 * Downloads one offline pack or the dictionary named by the "id" input, checks it and installs it
 * as a WorkManager job. Each stage reports a DlEvent through emit, which reduces it with
 * DownloadMachine and saves the result with g.downloads.put. The stages run in order: progress,
 * Downloaded, verify, Verified, install, delete, Imported.
 */
package com.fenvazo.canon.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.pack.DlEvent
import com.fenvazo.canon.data.pack.DlState
import com.fenvazo.canon.data.pack.DownloadMachine
import com.fenvazo.canon.data.pack.PackDownloader
import com.fenvazo.canon.data.pack.PackError
import java.util.concurrent.CancellationException

class PackWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val g = AppGraph.get(applicationContext)
        // With no id there is nothing to fetch, so the job fails instead of retrying, and the
        // title falls back to the id.
        val id    = inputData.getString("id")    ?: return Result.failure()
        val title = inputData.getString("title") ?: id
        // A manifest that is not loaded yet is treated as temporary, so WorkManager retries the
        // job later.
        val m = g.catalog.manifest ?: return Result.retry()
        val dv = m.dataVersion
        val dao = g.db.downloads()

        var state: DlState = dao.get(id)
            ?.let { DownloadMachine.decode(it.state, it.done, it.total, it.error) }
            ?: DlState.Queued(0L)

        // Each event is reduced from the saved row when there is one, so a pause saved while this
        // run is still working is kept.
        suspend fun emit(e: DlEvent) {
            state = DownloadMachine.reduce(dao.get(id)?.let { DownloadMachine.decode(it.state, it.done, it.total, it.error) } ?: state, e)
            g.downloads.put(id, title, state, dv)
        }

        // A cancellation is rethrown so WorkManager sees it; any other failure is saved as an
        // Error state and the job fails.
        return try {
            val isDict = id == DictRepository.DICT_ID
            val path: String; val bytes: Long?; val sha: String?
            if (isDict) {
                val d = m.dict ?: return Result.failure()
                // A size of zero or less, or a hash whose length is not 64, is passed on as null.
                path = d.url; bytes = d.bytes.takeIf { it > 0 }
                sha = d.sha256.takeIf { it.length == 64 }
            } else {
                val w = g.catalog.work(id) ?: return Result.failure()
                path = m.packPath(id); bytes = w.packBytes; sha = w.packSha256
            }
            val target = g.downloads.targetFile(id, dv)
            // The first progress event counts the bytes already in the partial file, so a resumed
            // download does not restart at zero.
            emit(DlEvent.Progress(PackDownloader.partOf(target).length(), bytes ?: 0))
            var lastWrite = 0L
            g.downloader.download(g.api.url(path).toString(), target, bytes, null) { done, total ->
                // Persist progress at most every 400 ms, and always once complete.
                val now = System.currentTimeMillis()
                // If a write happened at 0 ms, a callback at 350 ms is skipped and one at 450 ms
                // is written.
                if (now - lastWrite > 400 || done == total) {
                    lastWrite = now
                    emit(DlEvent.Progress(done, total))
                }
            }
            emit(DlEvent.Downloaded)
            PackDownloader.verify(target, bytes, sha)
            emit(DlEvent.Verified)
            if (isDict) g.dict.install(target, dv) else g.installer.install(id, target, dv)
            // The downloaded file is deleted only after the install returns without throwing.
            target.delete()
            emit(DlEvent.Imported)
            Result.success()
        } catch (e: CancellationException) { throw e }
        catch (e: PackError) { emit(DlEvent.Error(describe(e))); Result.failure() }
        catch (e: Exception) { emit(DlEvent.Error("網路錯誤：" + (e.message ?: e.javaClass.simpleName))); Result.failure() }
    }
    /**
     * Checksum and size mismatches share one message.
     */
    private fun describe(e: PackError): String = when (e) {
        is PackError.ChecksumMismatch, is PackError.SizeMismatch -> "校驗失敗，已保留舊版"
        is PackError.Truncated -> "檔案不完整，已保留舊版"
        is PackError.Storage -> "儲存失敗：${e.message}"
        else -> "離線包錯誤：${e.message}"
    }
}
