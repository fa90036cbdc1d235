/*
 * Coordinates offline pack downloads: enqueue checks the storage cap, the manifest and the saved
 * state, advances that state through DownloadMachine.reduce, writes the row, then schedules one
 * unique WorkManager job per pack that runs only while connected. pause, cancel and
 * deleteInstalled update or remove the same per-id row in the downloads table and cancel the
 * matching work by workName. put is the only place here that builds a DownloadEntity, so every
 * state write goes through DownloadMachine.encode.
 */
package com.fenvazo.canon.data

import android.content.Context
import android.os.StatFs
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.db.DownloadEntity
import com.fenvazo.canon.data.pack.DlEvent
import com.fenvazo.canon.data.pack.DlState
import com.fenvazo.canon.data.pack.DownloadMachine
import com.fenvazo.canon.data.pack.PackDownloader
import com.fenvazo.canon.domain.StorageCap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** 排程與下載任務的協調。 */
class Downloads(
    private val context: Context,
    private val graph: AppGraph,
) {
    /**
     * A getter, so WorkManager.getInstance is called on each use rather than held in a field.
     */
    private val wm get() = WorkManager.getInstance(context)

    /** 下載的 gz 檔放在 filesDir/dl/，以 id 與版本命名。 */
    val dlDir: File = File(context.filesDir, "dl")

    /** 某 pack 某版本該落地成的檔。 */
    fun targetFile(id: String, dv: String): File {
        // Any character other than a letter, digit or underscore becomes an underscore, e.g. id
        // "zh-TW" with dv "7" gives zh_TW.7.json.gz.
        val safe = id.replace(Regex("[^A-Za-z0-9_]"), "_")
        return File(dlDir, "$safe.$dv.json.gz")
    }

    /** 入列下載；不允許時回 Refused 並附原因。 */
    suspend fun enqueue(id: String, title: String, bytes: Long): EnqueueResult {
        val s = graph.settings.settings.first()
        // 取不到可用空間時以 -1 表示
        val free = runCatching { StatFs(context.filesDir.path).availableBytes }.getOrDefault(-1L)
        if (!StorageCap.allows(s.storageCapMb, graph.packStore.totalBytes(), bytes, free)) {
            // Device space is blamed only when free space is known and under four times the pack
            // size, e.g. bytes 100 MB with free 300 MB; a free value of -1 falls through to the
            // cap message.
            val mustFree = free in 0L until (4L * bytes)
            val why = if (mustFree) "裝置空間不足"
                else "超過離線包儲存上限（${StorageCap.label(s.storageCapMb)}），可在設定中調整"
            return EnqueueResult.Refused(why)
        }
        val man = graph.catalog.manifest
            ?: return EnqueueResult.Refused("尚未取得版本清單，請連網後再試")
        if (!man.hasPacks) return EnqueueResult.Refused("伺服器目前未提供離線包，請稍後再試")

        val dao = graph.db.downloads()
        val existing = dao.get(id)
        val curState = existing?.let { DownloadMachine.decode(it.state, it.done, it.total, it.error) } ?: DlState.Idle
        // Installed → 視為重新下載
        val from = if (curState is DlState.Installed) DlState.Idle else curState
        // Paused or Failed resumes; any other state, including an Installed pack being fetched
        // again from Idle, gets a fresh Enqueue carrying the size.
        val event = when (from) {
            is DlState.Paused, is DlState.Failed -> DlEvent.Resume
            else -> DlEvent.Enqueue(bytes)
        }
        val next = DownloadMachine.reduce(from, event)
        // The row is stored with the manifest's dataVersion before the job is scheduled.
        put(id, title, next, man.dataVersion)

        // unique work：同 pack 只一個；Network 約束讓 WorkManager 在連網時才跑
        val req = OneTimeWorkRequest.Builder(PackWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf("id" to id, "title" to title))
            .addTag(TAG)
            .build()
        // KEEP：若同 id 已有任務，以既有為準，不取消再起。
        wm.enqueueUniqueWork(workName(id), ExistingWorkPolicy.KEEP, req)
        return EnqueueResult.Ok
    }

    /**
     * Records Paused before cancelling the work; an unknown id does nothing.
     */
    suspend fun pause(id: String) {
        val cur = graph.db.downloads().get(id) ?: return
        val st = DownloadMachine.decode(cur.state, cur.done, cur.total, cur.error)
        put(id, cur.title, DownloadMachine.reduce(st, DlEvent.Pause), cur.dataVersion)
        wm.cancelUniqueWork(workName(id))
    }

    /** 取消：停止任務，清掉下載中的檔與記錄。 */
    suspend fun cancel(id: String) {
        // The row is read before it is deleted, since its dataVersion locates the partial file.
        val cur = graph.db.downloads().get(id)
        wm.cancelUniqueWork(workName(id))
        if (cur != null) PackDownloader.cancel(targetFile(id, cur.dataVersion))
        graph.db.downloads().delete(id)
    }

    /** 刪除已安裝的 pack；"__dict__" = 詞典庫。 */
    suspend fun deleteInstalled(id: String) {
        // packStore.delete blocks on the database, so it leaves the caller's (main) thread.
        if (id == DictRepository.DICT_ID) graph.dict.uninstall() else withContext(Dispatchers.IO) { graph.packStore.delete(id) }
        graph.db.downloads().delete(id)
    }

    /**
     * Only a Failed state fills error with its reason; every write stamps updatedAt.
     */
    suspend fun put(id: String, title: String, st: DlState, dv: String) {
        val (state, done, total) = DownloadMachine.encode(st)
        graph.db.downloads().put(
            DownloadEntity(
                id = id, title = title, state = state, done = done, total = total,
                error = (st as? DlState.Failed)?.reason, dataVersion = dv,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    companion object {
        const val TAG = "pack"
        /**
         * The shared unique-work name, so enqueue, pause and cancel all address the same job.
         */
        fun workName(id: String) = "pack-$id"
    }
}
