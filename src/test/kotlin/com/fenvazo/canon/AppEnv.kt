package com.fenvazo.canon

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.fenvazo.canon.stub.ContentServer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Test wiring: starts the content-server stand-in, points the app at it, gives each test a fresh
 * AppGraph, and does the host's part for the manifest's startup provider (WorkManager).
 */
class AppEnv(private val serverUp: Boolean = true) : ExternalResource() {
    val server = ContentServer()
    val graph: AppGraph get() = ApplicationProvider.getApplicationContext<CanonApp>().graph

    override fun before() {
        server.start(0)
        if (!serverUp) server.stop()
        System.setProperty("canon.api.base", server.baseUrl())
        freshGraph()
        WorkManagerImpl.setDelegate(null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fenvazo.canon.androidx-startup")
    }

    override fun after() {
        server.stop()
        freshGraph()
    }

    /** As at a new process start: drops the graph (closing its database) so the next use builds a new one. */
    fun freshGraph() {
        val f = AppGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (f.get(null) as AppGraph?)?.db?.close()
        f.set(null, null)
        val app = ApplicationProvider.getApplicationContext<CanonApp>()
        CanonApp::class.java.getDeclaredField("graph\$delegate").apply { isAccessible = true }
            .set(app, lazy { AppGraph.get(app) })
    }
}

/** Waits until [text] is on screen (network-backed state arrives from other threads). */
fun ComposeTestRule.waitText(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
