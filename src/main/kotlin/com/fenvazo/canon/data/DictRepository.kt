/*
 * Keeps an offline dictionary in the local database and falls back to the remote API when none is
 * installed. A dictionary counts as installed only while a meta row under KEY_DICT_DV exists:
 * install writes that row after replacing all names and entries, and uninstall deletes it together
 * with the data. Suggest and lookup check the row on every call to choose between local queries
 * and the API. PackReader streams the pack through two callbacks, one for names and one for
 * entries, and each batch is inserted as it arrives.
 */
package com.fenvazo.canon.data

import com.fenvazo.canon.data.api.ApiClient
import com.fenvazo.canon.data.db.AppDatabase
import com.fenvazo.canon.data.db.DictEntryEntity
import com.fenvazo.canon.data.db.DictNameEntity
import com.fenvazo.canon.data.db.MetaEntity
import com.fenvazo.canon.data.pack.PackReader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * 离线词典管理器：安装(整库替换)/卸载/联想/查词 + 服务端降级。
 */
class DictRepository(
    private val db: AppDatabase,
    private val api: ApiClient,
    private val reader: PackReader,
) {
    /**
     * Emits the stored data version, or null while no dictionary is installed.
     */
    val installedVersion: Flow<String?> = db.catalog().metaFlow(KEY_DICT_DV)

    suspend fun isInstalled(): Boolean = db.catalog().meta(KEY_DICT_DV) != null

    /** 离线联想（前缀优先，不足再补 contains）；未安装退回服务端。 */
    suspend fun suggest(term: String, limit: Int = 30): List<String> {
        val t = term.trim()
        if (t.isEmpty()) return emptyList()
        // Server results are returned unfiltered and are not cut to limit.
        if (!isInstalled()) return api.dictSuggest(t)
        val pre = db.dict().prefix(t, limit)
        // Example: limit 30, 12 prefix hits → up to 18 contains matches appended (prefix hits,
        // which contains also returns, are not repeated).
        if (pre.size >= limit) return pre
        val rest = db.dict().contains(t, limit).filterNot { it in pre }
        return pre + rest.take(limit - pre.size)
    }

    /** 离线查词 → [(词典名, html)]；未命中再走服务端。 */
    suspend fun lookup(term: String): List<DictEntryView> {
        val t = term.trim()
        if (t.isEmpty()) return emptyList()
        if (isInstalled()) {
            val local = db.dict().lookup(t)
            if (local.isNotEmpty()) return local.map { DictEntryView(it.dictName, it.html) }
            // 离线也未命中 → 先试探服务端是否有结果；失败或为空则返回空，否则再正式查询
            val probe = runCatching { api.dictLookup(t) }.getOrNull()?.data
            // A failed or empty probe yields an empty list; otherwise the API is queried a second
            // time below.
            if (probe.isNullOrEmpty()) return emptyList()
        }
        // Reached when nothing is installed or after a non-empty probe; errors from this call are
        // not caught.
        return api.dictLookup(t).data.map { DictEntryView(it.dict, it.expl) }
    }

    /** 安装/覆盖：整库替换(在事务内清空再批量灌入) */
    suspend fun install(file: File, dataVersion: String): Unit = withContext(Dispatchers.IO) {
        db.runInTransaction {
            // Clearing inside the transaction means an exception while reading the pack rolls back
            // to the previous dictionary.
            db.dict().clearEntriesSync()
            db.dict().clearNamesSync()
            file.inputStream().buffered(65536).use { input ->
                reader.readDict(
                    input,
                    { names ->
                        db.dict().insertNamesSync(names.map { DictNameEntity(it.key, it.value) })
                    },
                    { entries ->
                        db.dict().insertEntriesSync(
                            entries.map {
                                DictEntryEntity(0, it.dict, it.word, it.html)
                            },
                        )
                    },
                )
            }
        }
        // The version is written outside the transaction, so if this write fails the new data
        // stays but isInstalled reports false.
        db.catalog().putMeta(MetaEntity(KEY_DICT_DV, dataVersion))
    }

    suspend fun uninstall() = withContext(Dispatchers.IO) {
        db.runInTransaction {
            db.dict().clearEntriesSync()
            db.dict().clearNamesSync()
            // Deleting the version in the same transaction keeps the installed flag and the data
            // in step.
            db.openHelper.writableDatabase.execSQL("DELETE FROM meta WHERE `key` = '$KEY_DICT_DV'")
        }
    }

    companion object {
        const val DICT_ID = "__dict__"
        const val KEY_DICT_DV = "dictVersion"
    }
}
