/*
 * A JUnit rule that gives each test a known app setup. before() starts the content server,
 * publishes its address in a system property and drops the cached AppGraph. It then clears the
 * static instances held by androidx.startup and WorkManager, reruns the startup provider, fakes
 * free disk space and wipes saved settings. after() cancels queued work, stops the server and
 * drops the graph again. networkUp and awaitDownload let tests satisfy WorkManager's network
 * constraint and wait on a download row.
 */
package com.fenvazo.canon

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.fenvazo.canon.data.dataStore
import com.fenvazo.canon.data.db.DownloadEntity
import com.fenvazo.canon.stub.ContentServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/**
 * Test wiring: starts the content-server stand-in, points the app at it, gives each test a fresh
 * AppGraph, and does the host's part for the manifest's startup provider (WorkManager).
 */
class AppEnv(private val serverUp: Boolean = true) : ExternalResource() {
    val server = ContentServer()
    val graph: AppGraph get() = ApplicationProvider.getApplicationContext<CanonApp>().graph

    override fun before() {
        server.start(0)
        // For serverUp false the server is stopped at once, so the app is given an address with
        // nothing serving.
        if (!serverUp) server.stop()
        // Set before freshGraph, so the graph built on next use sees this address.
        System.setProperty("canon.api.base", server.baseUrl())
        freshGraph()
        // As at a process start: androidx.startup and WorkManager keep an earlier test's instances in statics.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        // This runs after the statics are cleared, so the provider initialises a new WorkManager
        // for this test.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fenvazo.canon.androidx-startup")
        // The device: free space for packs.
        ShadowStatFs.registerStats(ApplicationProvider.getApplicationContext<CanonApp>().filesDir, 1_000_000, 900_000, 900_000)
        // The settings DataStore is one per process: each test starts from the defaults.
        runBlocking { ApplicationProvider.getApplicationContext<CanonApp>().dataStore.edit { it.clear() } }
    }

    /** The host's part: reports the network up to every registered callback (PackWorker's CONNECTED constraint). */
    fun networkUp() {
        val cm = ApplicationProvider.getApplicationContext<CanonApp>().getSystemService(ConnectivityManager::class.java)!!
        val n = cm.activeNetwork ?: return
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(n, caps)
        // Capabilities change before onAvailable, so a callback that checks on availability
        // already sees INTERNET and VALIDATED.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(n, caps); it.onAvailable(n) }
    }

    /** Polls the download row of [id] until its state is one of [states], the network up meanwhile. */
    fun awaitDownload(id: String, vararg states: String = arrayOf("installed"), timeout: Long = 30_000): DownloadEntity? {
        val end = System.currentTimeMillis() + timeout
        while (System.currentTimeMillis() < end) {
            // Reports the network on every round, so callbacks registered since the last round
            // also hear it.
            networkUp()
            ShadowLooper.idleMainLooper()
            val row = runBlocking { graph.db.downloads().get(id) }
            if (row != null && row.state in states) return row
            Thread.sleep(100)
        }
        // On timeout it returns the latest row, or null, so the caller's assertion shows the
        // actual state.
        return runBlocking { graph.db.downloads().get(id) }
    }

    override fun after() {
        WorkManager.getInstance(ApplicationProvider.getApplicationContext()).cancelAllWork()
        server.stop()
        freshGraph()
    }

    /** As at a new process start: drops the graph so the next use builds a new one. */
    fun freshGraph() {
        // The old database stays open: the app may still be saving on it from a background scope.
        AppGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // With the singleton cleared, a fresh lazy on CanonApp's graph property makes the next
        // access call AppGraph.get and build a new graph.
        val app = ApplicationProvider.getApplicationContext<CanonApp>()
        CanonApp::class.java.getDeclaredField("graph\$delegate").apply { isAccessible = true }
            .set(app, lazy { AppGraph.get(app) })
    }
}

/** Waits until [text] is on screen (network-backed state arrives from other threads). */
fun ComposeTestRule.waitText(text: String, timeout: Long = 15_000) = try {
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    // The failure carries the semantics tree and the busy app threads; printing the tree can
    // itself throw, in which case "?" is used.
    throw AssertionError("'$text' not shown; the screen:\n" + runCatching { onRoot().printToString() }.getOrDefault("?") +
        "\nthreads in the app's code:\n" + appThreads(), e)
}

/** Other threads in app code, an HTTP call or a busy Room query, one line each: tells a hang from a slow machine. */
private fun appThreads() = Thread.getAllStackTraces().mapNotNull { (t, st) ->
    val app = st.firstOrNull { it.className.startsWith("com.fenvazo.canon.") }
    // && binds tighter than ||: a thread is busy if app code is on its stack, if it runs an OkHttp
    // call, or if it is a Room disk thread not parked in getTask.
    val busy = app != null || t.name.startsWith("OkHttp http") || t.name.startsWith("arch_disk_io") && st.none { it.methodName == "getTask" }
    if (t == Thread.currentThread() || !busy) null
    else "${t.name} ${t.state}: " + (st.take(4) + listOfNotNull(app)).joinToString(" < ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
}.joinToString("\n")
