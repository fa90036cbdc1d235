/*
 * Builds one process-wide set of infrastructure (database, HTTP client, JSON factory, pack reader,
 * downloader and file store) and hands it to the repositories through their constructors. Fields
 * initialize top to bottom, so each one must be declared below everything it takes; for example,
 * installer needs reader and packStore above it. The companion get() makes sure only one graph
 * exists per process.
 */
package com.fenvazo.canon

import android.content.Context
import com.fenvazo.canon.data.CatalogRepository
import com.fenvazo.canon.data.DictRepository
import com.fenvazo.canon.data.Downloads
import com.fenvazo.canon.data.LibraryRepository
import com.fenvazo.canon.data.SearchRepository
import com.fenvazo.canon.data.SettingsStore
import com.fenvazo.canon.data.UserRepository
import com.fenvazo.canon.data.api.ApiClient
import com.fenvazo.canon.data.db.AppDatabase
import com.fenvazo.canon.data.pack.AndroidStreamJson
import com.fenvazo.canon.data.pack.FilePackStore
import com.fenvazo.canon.data.pack.PackDownloader
import com.fenvazo.canon.data.pack.PackInstaller
import com.fenvazo.canon.data.pack.PackReader
import com.fenvazo.canon.data.pack.StreamJsonFactory
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.OkHttpClient

/**
 * 轻量手动 DI：单例基础设施 + 仓库。
 */
class AppGraph(context: Context) {
    /**
     * Keeps only the application context, so the long-lived graph never holds an Activity alive.
     */
    val app: Context = context.applicationContext
    /**
     * The SupervisorJob means one failing child coroutine does not cancel its siblings in this
     * scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val db: AppDatabase = AppDatabase.open(app)

    /**
     * Connections time out after 10 seconds and reads after 60; failed connections are retried.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    val json: StreamJsonFactory = AndroidStreamJson.FACTORY
    /**
     * The base URL comes from the canon.api.base system property, falling back to a fixed default
     * host.
     */
    val api: ApiClient = ApiClient(System.getProperty("canon.api.base") ?: "https://library.example", http, json)

    val reader = PackReader(json)
    val downloader = PackDownloader(http)
    val packStore = FilePackStore(File(app.filesDir, "packs"), db)
    val installer = PackInstaller(reader, packStore)

    val settings = SettingsStore(app)
    val catalog = CatalogRepository(db, api, reader, downloader, app.cacheDir)
    val library = LibraryRepository(db, api, packStore, json, app.cacheDir, catalog)
    val user = UserRepository(db.user())
    val search = SearchRepository(api, db.packs(), catalog)
    val dict = DictRepository(db, api, reader)
    /**
     * Declared last, so every other field is already assigned when Downloads receives the graph.
     */
    val downloads = Downloads(app, this)

    /** 目錄閘門：取用或下載經目。 */
    suspend fun loadCatalog() = catalog.ensure()

    /** 重試按鈕：再次取 manifest 與經目。 */
    suspend fun retryCatalog() = catalog.ensure()

    companion object {
        @Volatile private var instance: AppGraph? = null
        // Double-checked locking: the volatile read skips the lock once built, and the second
        // check inside stops two threads both constructing. Later calls ignore their context
        // argument.
        fun get(context: Context): AppGraph = instance ?: synchronized(this) {
            instance ?: AppGraph(context).also { instance = it }
        }
    }
}
