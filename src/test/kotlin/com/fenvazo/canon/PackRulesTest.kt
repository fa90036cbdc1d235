/*
 * Checks three rule sets directly, without the WorkManager path: the DownloadMachine reducer and
 * its encode/decode round trip, the typed PackError each malformed pack gives the reader and
 * installer, and the cap and free-space refusals in downloads.enqueue. Each test reaches the app's
 * objects through g, taken from the AppEnv rule.
 */
package com.fenvazo.canon

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvazo.canon.data.EnqueueResult
import com.fenvazo.canon.data.pack.DlEvent
import com.fenvazo.canon.data.pack.DlState
import com.fenvazo.canon.data.pack.DownloadMachine
import com.fenvazo.canon.data.pack.PackError
import com.fenvazo.canon.data.pack.PackSink
import com.fenvazo.canon.domain.Juan
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowStatFs

/** The rules J5 rests on: download states, pack reader errors, the storage cap. */
@RunWith(AndroidJUnit4::class)
class PackRulesTest {
    @get:Rule val env = AppEnv()
    /**
     * A getter, so each use reads env.graph as it is at that moment instead of a value fixed when
     * the test instance was built.
     */
    private val g get() = env.graph

    @Test fun stateMachineKeepsProgressAndIgnoresLateEvents() {
        val dl = DlState.Downloading(300, 1000)
        // Enqueue while downloading is expected to change nothing, so the 300 of 1000 progress
        // survives.
        assertEquals(dl, DownloadMachine.reduce(dl, DlEvent.Enqueue(5)))
        val paused = DownloadMachine.reduce(dl, DlEvent.Pause)
        assertEquals(DlState.Paused(300, 1000), paused)
        // A worker stopped after pause does not turn it into a failure.
        assertEquals(paused, DownloadMachine.reduce(paused, DlEvent.Error("x")))
        // Resume goes back to Queued, which keeps only the total of 1000.
        assertEquals(DlState.Queued(1000), DownloadMachine.reduce(paused, DlEvent.Resume))
        val failed = DlState.Failed("校驗失敗", 10, 1000)
        // encode splits a state into three stored values (s, d, t), and decode needs the error
        // text passed back in beside them to rebuild Failed.
        val (s, d, t) = DownloadMachine.encode(failed)
        assertEquals(failed, DownloadMachine.decode(s, d, t, "校驗失敗"))
        // Installed is expected to be unaffected by Cancel.
        assertEquals(DlState.Installed, DownloadMachine.reduce(DlState.Installed, DlEvent.Cancel))
    }

    /**
     * use closes the GZIPOutputStream before toByteArray runs, so the gzip trailer is in the
     * returned bytes.
     */
    private fun gz(text: String) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(text.toByteArray()) } }.toByteArray()

    /**
     * The AssertionError is not a PackError, so it escapes the catch and fails the test when a
     * pack reads without error; the sink drops every juan.
     */
    private fun readErr(bytes: ByteArray): PackError = try {
        g.reader.readPack(bytes.inputStream(), object : PackSink { override fun juan(j: Juan) {} })
        throw AssertionError("no error")
    } catch (e: PackError) { e }

    @Test fun packReaderAndInstallerErrors() {
        // A header that promises two juans, with no juan lines after it.
        val head = """{"dataVersion":"v","id":"T0235","title":"t","juanCount":2}""" + "\n"
        assertTrue(readErr("not gzip".toByteArray()) is PackError.Corrupt)
        // The first 12 bytes of a valid gzip stream give a stream that starts right but ends
        // early; the error itself is the assertion message.
        readErr(gz(head).copyOf(12)).let { assertTrue("$it", it is PackError.Truncated) }
        // A complete header followed by no juans should name the mismatch, 2 expected and 0 found.
        assertTrue(readErr(gz(head)).message!!.contains("juanCount 2 but 0"))
        // One JSON object with a juans array, but no header fields, must be Corrupt.
        assertTrue(readErr(gz("""{"id":"T0235","juans":[]}""")) is PackError.Corrupt)

        // A pack of another work is refused and leaves no generation behind.
        val f = File(g.app.cacheDir, "p.gz").apply { writeBytes(gz(head)) }
        // Off the main thread, as in PackWorker (Room refuses transactions on it).
        val e = runBlocking(Dispatchers.IO) { runCatching { g.installer.install("T0251", f) }.exceptionOrNull() }
        assertTrue("$e", e is PackError.WrongWork)
        assertNull(runBlocking { g.db.packs().installed("T0251") })
        // list() gives null when the directory is absent, so this accepts both no directory and an
        // empty one.
        assertTrue(File(g.app.filesDir, "packs/T0251").list().isNullOrEmpty())
    }

    @Test fun enqueueRefusesOverCapOrLowSpace() = runBlocking {
        // The cap is in MB, as the refusal text shows, while 200L shl 20 is a byte count
        // (209,715,200).
        g.settings.setStorageCap(512)
        assertEquals(EnqueueResult.Refused("超過離線包儲存上限（512 MB），可在設定中調整"),
            g.downloads.enqueue("T0001", "長阿含經", 200L shl 20))
        // With the cap at 0, the refusal expected next is the free-space one and not the cap one.
        g.settings.setStorageCap(0)
        ShadowStatFs.registerStats(g.app.filesDir, 1_000, 1_000, 1_000)
        assertEquals(EnqueueResult.Refused("裝置空間不足"), g.downloads.enqueue("T0001", "長阿含經", 2L shl 20))
        // A refused enqueue must leave no download row behind.
        assertNull(g.db.downloads().get("T0001"))
    }
}
