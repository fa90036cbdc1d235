/*
 * Runs offline packs end to end against the server that AppEnv provides. enqueue goes through
 * Downloads, await polls the download row until it reaches a state, and reads then go through
 * library, search and dict. setUp loads the catalog first because pack sizes and the dict entry
 * come from it. The server can be stopped, restarted on the same port and told to corrupt a pack.
 * The tests use this to show offline reading, and to show that a failed checksum keeps the
 * previous generation.
 */
package com.fenvazo.canon

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvazo.canon.data.EnqueueResult
import com.fenvazo.canon.data.pack.PackDownloader
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** J5: offline packs through Downloads → WorkManager → PackWorker against the stand-in. */
@RunWith(AndroidJUnit4::class)
class PackTest {
    @get:Rule val env = AppEnv()
    private val g get() = env.graph

    /**
     * Needed before any test: enqueue's default size and the manifest are read from the loaded
     * catalog.
     */
    @Before fun setUp() = runBlocking { g.loadCatalog() }

    /**
     * The default size is evaluated on each call, and the id doubles as the title.
     */
    private fun enqueue(id: String, bytes: Long = g.catalog.work(id)!!.packBytes!!) =
        assertEquals(EnqueueResult.Ok, runBlocking { g.downloads.enqueue(id, id, bytes) })

    /**
     * Returns the download row. The assert shows the actual state on failure, so !! is reached
     * only once the state matches.
     */
    private fun await(id: String, state: String) = env.awaitDownload(id, state).also { assertEquals(state, it?.state) }!!

    /**
     * The installed generation, or null when nothing is installed; it is compared before and after
     * a failed update.
     */
    private fun installedGen(id: String) = runBlocking { g.db.packs().installed(id)?.gen }

    @Test fun installReadOfflineFailChecksumThenDelete() {
        enqueue("T0235")
        enqueue("__dict__", g.catalog.manifest!!.dict!!.bytes)
        await("T0235", "installed"); await("__dict__", "installed")
        // At least one request proves the pack came over HTTP.
        assertTrue(env.server.requestCount("/packs/work/T0235") > 0)

        env.server.stop()
        // With the server down, reading, searching and dictionary lookup must all be served from
        // the installed packs.
        runBlocking {
            assertTrue(g.library.juan("T0235", 1).getOrThrow().blocks.isNotEmpty())
            assertEquals(setOf("T0235"), g.search.installed("須菩提").hits.map { it.workId }.toSet())
            assertTrue(g.dict.lookup("般若").isNotEmpty())
        }

        // A pack whose sha256 does not match fails and keeps the old install.
        env.server.start(env.server.port())
        // After this call the server sends T0235 bytes that no longer match the catalog's sha256.
        env.server.corruptPack("T0235", true)
        // Recorded before the re-download, so the test can show that the failed attempt left the
        // install as it was.
        val gen = installedGen("T0235")
        enqueue("T0235")
        assertEquals("校驗失敗，已保留舊版", await("T0235", "failed").error)
        assertEquals(gen, installedGen("T0235"))
        assertTrue(runBlocking { g.library.juan("T0235", 1) }.isSuccess)

        // Deleting must remove the pack row, the download row, the files and the search entries,
        // each checked below.
        runBlocking { g.downloads.deleteInstalled("T0235") }
        assertNull(installedGen("T0235"))
        assertNull(runBlocking { g.db.downloads().get("T0235") })
        assertFalse(File(g.app.filesDir, "packs/T0235").exists())
        assertTrue(runBlocking { g.search.installed("須菩提") }.hits.isEmpty())
    }

    @Test fun pauseResumeFromPartAndCancel() {
        // The target file path depends on the data version, so it is needed to find the .part
        // file.
        val dv = g.catalog.manifest!!.dataVersion
        enqueue("T0262")
        // Paused right after enqueue, before the worker can finish.
        runBlocking { g.downloads.pause("T0262") }
        assertEquals("paused", runBlocking { g.db.downloads().get("T0262") }!!.state)

        // Resume (Range) from a kept .part holding the pack's first half.
        val url = g.api.url(g.catalog.manifest!!.packPath("T0262")).toString()
        // The full pack is fetched through the app's own OkHttp client, only to build a
        // half-written part file from it.
        val full = g.http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        val part = PackDownloader.partOf(g.downloads.targetFile("T0262", dv))
        // The parent directory may not exist yet, since nothing has been downloaded for this work.
        part.parentFile!!.mkdirs(); part.writeBytes(full.copyOf(full.size / 2))
        enqueue("T0262")
        await("T0262", "installed")
        // All four juans are expected from the install that followed the resumed download.
        assertEquals(listOf(1, 2, 3, 4), runBlocking { g.library.structure("T0262") }.juans)

        // The part path is computed before enqueue so the same file can be filled and then checked
        // after cancel.
        val part251 = PackDownloader.partOf(g.downloads.targetFile("T0251", dv))
        enqueue("T0251")
        // Ten bytes stand for a partial download, which cancel must delete along with the row.
        part251.writeBytes(ByteArray(10))
        runBlocking { g.downloads.cancel("T0251") }
        assertNull(runBlocking { g.db.downloads().get("T0251") })
        assertFalse(part251.exists())
        assertNull(installedGen("T0251"))
    }
}
