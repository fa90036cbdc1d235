package com.fenvazo.canon.data.pack

import com.fenvazo.canon.domain.CatalogSnapshot
import com.fenvazo.canon.domain.CatalogWork
import com.fenvazo.canon.domain.Juan
import java.io.BufferedReader
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader
import java.util.zip.GZIPInputStream
import java.util.zip.ZipException

/**
 * Streams gzipped canon packs: bodies are never materialized whole; each juan is
 * decoded and handed to the sink, which receives it before the next line is read
 * (one in memory at a time).
 *
 * ## The NDJSON framing
 *
 * A body pack is one **header line**, then **one juan object per line** — `\n`
 * between, no blank lines, and a stray `\r` is tolerated by the line reader:
 *
 * ```
 * {"dataVersion":"…","id":"…","title":"…","byline":"…","juanCount":T,"toc":[…]}
 * {"juan":1,…}
 * …
 * {"juan":T,…}
 * ```
 *
 * `juanCount` is checked against the number of juan lines that arrived. A
 * legacy single-object pack (a `juans` key in the first line) is rejected with
 * [PackError.Corrupt].
 *
 * The catalog and dict packs are order-insensitive single objects and stream key
 * by key. All `readX` parse from the gzip member and funnel every parse/IO failure
 * through [PackError].
 */
class PackReader(private val json: StreamJsonFactory) {
    data class DictEntry(val dict: Int, val word: String, val html: String)

    /**
     * Parse a gzip body pack (NDJSON), emitting header → optional toc → juan(s)
     * in ascending order. The **first line** is the header, every following
     * line one juan. Each line is decoded and handed to [sink], then dropped.
     */
    fun readPack(gz: InputStream, sink: PackSink): Unit = guarded {
        BufferedReader(InputStreamReader(GZIPInputStream(gz, 65536), Charsets.UTF_8), 65536).use { br ->
            val first = br.readLine() ?: throw PackError.Corrupt("empty pack")
            var id = ""
            var dataVersion = ""
            var title = ""
            var byline = ""
            var juanCount = -1
            // The toc is emitted only after the header has been handed to the sink.
            var pendingToc: (() -> Unit)? = null
            parseLine(first) { r ->
                r.beginObject()
                while (r.hasNext()) when (r.nextName()) {
                    "dataVersion" -> dataVersion = r.nextString()
                    "id" -> id = r.nextString()
                    "title" -> title = r.nextString()
                    "byline" -> byline = BlockJson.optString(r) ?: ""
                    "juanCount" -> juanCount = r.nextInt()
                    "toc" -> { val toc = BlockJson.readToc(r); pendingToc = { sink.toc(toc) } }
                    "juans" -> throw PackError.Corrupt("legacy single-object pack (no NDJSON header)")
                    else -> r.skipValue()
                }
                r.endObject()
            }
            if (id.isEmpty()) throw PackError.Corrupt("pack without id")
            // juanCount starts at -1, so a header without the key fails here. A header with 0
            // fails too.
            if (juanCount < 1) throw PackError.Corrupt("pack header without juanCount")
            sink.header(PackHeader(id, dataVersion, title, byline))
            // The toc is deferred while parsing, so the sink sees header before toc whatever the
            // key order in the header line.
            pendingToc?.invoke()

            var lastJuan = 0
            var count = 0
            while (true) {
                val line = br.readLine() ?: break
                // A trailing newline after the last juan yields end of stream rather than an empty
                // line, so only interior blank lines reach this check.
                if (line.isEmpty()) throw PackError.Corrupt("blank line in pack at juan ${count + 1}")
                var juan: Juan? = null
                parseLine(line) { r -> juan = BlockJson.readJuan(r) }
                // parseLine is inline, so the lambda assigns juan directly, and readJuan either
                // returns a juan or throws. The value is therefore always set once parseLine
                // returns.
                val j = juan!!
                // Numbers must strictly increase, starting above 0. A duplicate is rejected, and
                // so is a first juan of 0 or less; gaps such as 1, 3 are allowed.
                if (j.juan <= lastJuan) throw PackError.Corrupt("juans not ascending at juan ${j.juan}")
                lastJuan = j.juan
                sink.juan(j)
                count++
            }
            // A pack whose advertised juanCount doesn't match what arrived is corrupt.
            if (count != juanCount) throw PackError.Corrupt("juanCount $juanCount but $count juan lines")
        }
    }

    /**
     * Parse a single pack line with [read] and require that the whole line be
     * consumed.
     */
    private inline fun parseLine(line: String, read: (StreamJson) -> Unit) {
        json.open(StringReader(line)).use { r ->
            read(r)
            // One line must hold exactly one JSON value. Input like `{…}{…}` or `{…} 5` fails
            // here, even though the first object parsed.
            if (r.peek() != StreamJson.Token.END_DOCUMENT) throw PackError.Corrupt("trailing data on a pack line")
        }
    }

    fun readCatalog(gz: InputStream): CatalogSnapshot = guarded {
        json.open(InputStreamReader(GZIPInputStream(gz, 65536), Charsets.UTF_8)).use { r ->
            var dataVersion = ""
            val categories = ArrayList<String>()
            val canons = LinkedHashMap<String, String>()
            val works = ArrayList<CatalogWork>()
            r.beginObject()
            while (r.hasNext()) when (r.nextName()) {
                "dataVersion" -> dataVersion = r.nextString()
                "categories" -> { r.beginArray(); while (r.hasNext()) categories.add(r.nextString()); r.endArray() }
                "canons" -> { r.beginObject(); while (r.hasNext()) canons[r.nextName()] = r.nextString(); r.endObject() }
                "works" -> {
                    r.beginArray(); var seq = 0
                    while (r.hasNext()) {
                        // The array position becomes the work's ord and increases from 0 in file
                        // order.
                        works.add(r.readCatalogWork(seq++))
                    }
                    r.endArray()
                }
                else -> r.skipValue()
            }
            r.endObject()
            // A catalog needs a dataVersion and at least one category; `works` may be absent or
            // empty.
            if (dataVersion.isEmpty() || categories.isEmpty()) throw PackError.Corrupt("catalog without dataVersion/categories")
            CatalogSnapshot(dataVersion, categories, canons, works)
        }
    }

    /** One compact catalog work — short keys (i/t/a/b/c/j/n/h/p/s/y/js); `ord` = array index. */
    private fun StreamJson.readCatalogWork(ord: Int): CatalogWork {
        var id = ""; var title = ""; var alias: String? = null; var byline = ""
        val cats = ArrayList<Int>(); var juanCount = 0; var chars = 0; var hosted = false
        var packBytes: Long? = null; var packSha256: String? = null; var simplified: String? = null
        var pinyin: String? = null; var juanNumbers: List<Int>? = null
        beginObject()
        while (hasNext()) when (nextName()) {
            "i" -> id = nextString()
            "t" -> title = nextString()
            "a" -> alias = BlockJson.optString(this)
            "b" -> byline = BlockJson.optString(this) ?: ""
            "c" -> { beginArray(); while (hasNext()) cats.add(nextInt()); endArray() }
            "j" -> juanCount = nextInt()
            "n" -> chars = nextInt()
            "h" -> hosted = if (peek() == StreamJson.Token.BOOLEAN) nextBoolean() else nextInt() == 1
            "p" -> {
                if (peek() == StreamJson.Token.NULL) { nextNull() } else {
                    beginObject(); while (hasNext()) when (nextName()) {
                        "bytes" -> packBytes = nextLong(); "sha256" -> packSha256 = nextString(); else -> skipValue()
                    }; endObject()
                }
            }
            "s" -> simplified = BlockJson.optString(this)
            "y" -> pinyin = BlockJson.optString(this)
            "js" -> {
                if (peek() == StreamJson.Token.NULL) { nextNull() } else {
                    val l = ArrayList<Int>(); beginArray(); while (hasNext()) l.add(nextInt()); endArray(); juanNumbers = l
                }
            }
            else -> skipValue()
        }
        endObject()
        // A blank alias is stored as null, so an empty string never reaches CatalogWork.
        return CatalogWork(id, title, if (alias.isNullOrBlank()) null else alias, byline, cats, juanCount, chars, hosted, packBytes, packSha256, simplified, pinyin, ord, juanNumbers)
    }

    /**
     * Stream a dictionary pack: hand each `dicts` id→name map to [onDicts] and
     * each `entries` batch (≤ [batch]) to [onBatch]. No entry list materializes
     * whole, so large packs index in bounded memory. A pack without entries is
     * rejected as corrupt.
     */
    fun readDict(
        gz: InputStream,
        onDicts: (Map<Int, String>) -> Unit,
        onBatch: (List<DictEntry>) -> Unit,
        batch: Int = 500,
    ): Unit = guarded {
        json.open(InputStreamReader(GZIPInputStream(gz, 65536), Charsets.UTF_8)).use { r ->
            var total = 0
            r.beginObject()
            while (r.hasNext()) when (r.nextName()) {
                "dicts" -> {
                    val m = LinkedHashMap<Int, String>()
                    // A non-numeric dict id maps to key -1. Several such ids collapse into one
                    // entry, and the last name wins.
                    r.beginObject(); while (r.hasNext()) m[r.nextName().toIntOrNull() ?: -1] = r.nextString(); r.endObject()
                    onDicts(m)
                }
                "entries" -> {
                    val buf = ArrayList<DictEntry>(batch)
                    r.beginArray()
                    while (r.hasNext()) {
                        var d = 0; var w = ""; var x = ""
                        r.beginObject(); while (r.hasNext()) when (r.nextName()) {
                            "d" -> d = r.nextInt(); "w" -> w = r.nextString(); "x" -> x = r.nextString(); else -> r.skipValue()
                        }; r.endObject()
                        buf.add(DictEntry(d, w, x)); total++
                        if (buf.size >= batch) { onBatch(ArrayList(buf)); buf.clear() }
                    }
                    r.endArray()
                    // The remainder is handed over without a copy because buf is not touched
                    // again.
                    if (buf.isNotEmpty()) onBatch(buf)
                }
                else -> r.skipValue()
            }
            r.endObject()
            // The total counts entries across every `entries` array in the pack. A pack whose
            // `entries` arrays are all empty is rejected.
            if (total == 0) throw PackError.Corrupt("dictionary pack without entries")
        }
    }

    /** Run [block], translating stream/parse failures into the sealed [PackError]. */
    private inline fun <T> guarded(block: () -> T): T = try {
        block()
    } catch (e: PackError) {
        throw e
    } catch (e: EOFException) {
        throw PackError.Truncated(e)
    } catch (e: ZipException) {
        throw PackError.Corrupt("bad gzip: ${e.message}", e)
    } catch (e: IOException) {
        val msg = e.message.orEmpty()
        // When a parser reports running out of input, the error is classified by its message text
        // as truncation rather than corruption.
        if (msg.contains("End of input", ignoreCase = true) || msg.contains("Unexpected end", ignoreCase = true)) {
            throw PackError.Truncated(e)
        } else {
            throw PackError.Corrupt("bad pack: ${e.message}", e)
        }
    } catch (e: IllegalStateException) {
        throw PackError.Corrupt("bad pack structure: ${e.message}", e)
    } catch (e: NumberFormatException) {
        throw PackError.Corrupt("bad number: ${e.message}", e)
    }
}
