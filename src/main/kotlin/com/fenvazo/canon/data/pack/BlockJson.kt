/*
 * Reads and writes the block/run JSON for juans, their blocks and tables of contents. The readers
 * pull tokens from one shared StreamJson cursor, each consuming exactly the value it starts on:
 * readJuan calls readBlocks, which calls readBlock, which calls readRuns, and readNoteText can
 * recurse back into readRuns. The writers emit compact JSON straight to a Writer by hand, using
 * the same short keys (k, x, lv, lines, l, n), so readBlocks can read back what writeBlocks wrote.
 */
package com.fenvazo.canon.data.pack

import com.fenvazo.canon.domain.Block
import com.fenvazo.canon.domain.Juan
import com.fenvazo.canon.domain.Run
import com.fenvazo.canon.domain.TocEntry
import java.io.IOException
import java.io.Writer

/**
 * Backend-agnostic structured-text codec (block/run JSON) over [StreamJson]. All loops are
 * guarded by `hasNext()`. Unknown fields are skipped; unrecognised block kinds become
 * [Block.Other].
 */
object BlockJson {

    /**
     * Each element is either a bare string (Text) or an object keyed l (Line) or n (Note); any
     * other token, such as a number or a nested array, is skipped.
     */
    fun readRuns(r: StreamJson): List<Run> {
        val out = ArrayList<Run>()
        r.beginArray()
        while (r.hasNext()) {
            when (r.peek()) {
                StreamJson.Token.STRING -> out.add(Run.Text(r.nextString()))
                StreamJson.Token.BEGIN_OBJECT -> {
                    var run: Run? = null
                    r.beginObject()
                    while (r.hasNext()) {
                        val name = r.nextName()
                        // If an object carries both keys, the one read last wins, so
                        // {"l":"a","n":"b"} yields a Note.
                        if (name == "l") run = Run.Line(r.nextString())
                        else if (name == "n") run = Run.Note(readNoteText(r))
                        else r.skipValue()
                    }
                    r.endObject()
                    run?.let { out.add(it) } // an object with neither l nor n is dropped
                }
                else -> r.skipValue()
            }
        }
        r.endArray()
        return out
    }

    /** A footnote's plain-text content — accepts a plain string or a run-array. */
    private fun readNoteText(r: StreamJson): String = when (r.peek()) {
        StreamJson.Token.STRING -> r.nextString()
        // A nested run-array is flattened: Text and Note strings are concatenated and Line runs
        // add nothing, so ["a",{"l":"x"},"b"] gives "ab".
        StreamJson.Token.BEGIN_ARRAY -> readRuns(r).joinToString("") {
            (it as? Run.Text)?.s ?: (it as? Run.Note)?.s ?: ""
        }
        else -> { r.skipValue(); "" }
    }

    fun readBlock(r: StreamJson): Block? {
        var k: String? = null
        var x: List<Run> = emptyList()
        var lines: List<List<Run>> = emptyList()
        var level = 1
        r.beginObject()
        while (r.hasNext()) {
            when (r.nextName()) {
                "k" -> k = r.nextString()
                "x" -> x = readRuns(r)
                "lv" -> level = r.nextInt()
                "lines" -> { // array of run-arrays (verse)
                    val ls = ArrayList<List<Run>>()
                    r.beginArray()
                    while (r.hasNext()) ls.add(readRuns(r))
                    r.endArray()
                    lines = ls
                }
                else -> r.skipValue()
            }
        }
        r.endObject()
        // A block with no k key is still fully consumed but returns null, and readBlocks then
        // drops it.
        val kind = k ?: return null
        // Only the fields a kind uses are kept, so lines on a p block or x on a v block are
        // discarded. Heading levels are clamped: lv 0 becomes 1 and lv 9 becomes 6.
        return when (kind) {
            "h" -> Block.Heading(level.coerceIn(1, 6), x)
            "p" -> Block.Para(x)
            "v" -> Block.Verse(lines)
            "by" -> Block.Byline(x)
            "no" -> Block.DocNo(x)
            // An unrecognised kind is kept as a generic block, not dropped.
            else -> Block.Other(kind, x, lines)
        }
    }

    /**
     * Reads an array of block objects in order, leaving out any that readBlock rejects.
     */
    fun readBlocks(r: StreamJson): List<Block> {
        val out = ArrayList<Block>()
        r.beginArray()
        while (r.hasNext()) readBlock(r)?.let { out.add(it) }
        r.endArray()
        return out
    }

    /**
     * Fields that are missing keep the defaults below: juan 0, an empty title and block list, and
     * null for the optional fields.
     */
    fun readJuan(r: StreamJson): Juan {
        var juan = 0
        var title = ""
        var juanTitle: String? = null
        var updated: String? = null
        var blocks: List<Block> = emptyList()
        var id: String? = null
        var byline: String? = null
        var prev: Int? = null
        var next: Int? = null
        var dataVersion: String? = null
        r.beginObject()
        while (r.hasNext()) {
            when (r.nextName()) {
                "juan" -> juan = r.nextInt()
                "title" -> title = r.nextString()
                "juanTitle" -> juanTitle = r.nextString()
                "updated" -> updated = optString(r) // optional; null/absent → no timestamp
                "blocks" -> blocks = readBlocks(r)
                "id" -> id = r.nextString()
                "byline" -> byline = optString(r) // optional; null/absent → no byline
                "prev" -> prev = optInt(r)        // optional; null/absent → no prev juan
                "next" -> next = optInt(r)        // optional; null/absent → no next juan
                "dataVersion" -> dataVersion = optString(r)
                else -> r.skipValue()
            }
        }
        r.endObject()
        // Without an id, juanTitle is preferred over title as the only title, and the id and
        // work-title slots are null; for example, title "A" with juanTitle "B" gives "B".
        if (id == null) {
            val t = juanTitle ?: title
            return Juan(juan, t, updated, blocks, null, null, byline, prev, next, dataVersion)
        }
        // With an id, "title" is the work's title and the juan title defaults to empty.
        return Juan(juan, juanTitle ?: "", updated, blocks, id, title,
            byline, prev, next, dataVersion)
    }

    fun readToc(r: StreamJson): List<TocEntry> {
        val out = ArrayList<TocEntry>()
        r.beginArray()
        while (r.hasNext()) {
            // Every object becomes an entry even when fields are missing, defaulting to indent 1,
            // juan 1 and an empty title and lb; an explicit null lb also becomes empty.
            var indent = 1; var title = ""; var juan = 1; var lb = ""
            r.beginObject()
            while (r.hasNext()) {
                when (r.nextName()) {
                    "indent" -> indent = r.nextInt()
                    "title" -> title = r.nextString()
                    "juan" -> juan = r.nextInt()
                    "lb" -> lb = optString(r) ?: ""
                    else -> r.skipValue()
                }
            }
            r.endObject()
            out.add(TocEntry(indent, title, juan, lb))
        }
        r.endArray()
        return out
    }

    /** A string field that may be explicit `null`. */
    fun optString(r: StreamJson): String? =
        if (r.peek() == StreamJson.Token.NULL) { r.nextNull(); null } else r.nextString()

    /** An int field that may be explicit `null`. */
    fun optInt(r: StreamJson): Int? =
        if (r.peek() == StreamJson.Token.NULL) { r.nextNull(); null } else r.nextInt()

    // ----- writer -----

    @Throws(IOException::class)
    fun writeBlocks(blocks: List<Block>, w: Writer) {
        // There is no whitespace and a comma goes only between elements, so an empty list writes
        // [].
        w.write("[")
        blocks.forEachIndexed { i, b -> if (i > 0) w.write(","); writeBlock(b, w) }
        w.write("]")
    }

    @Throws(IOException::class)
    fun writeBlock(b: Block, w: Writer) {
        // Each block writes k first, then only the fields its reader uses. Heading levels are
        // written unclamped, and readBlock clamps them when they are read back.
        when (b) {
            is Block.Heading -> { w.write("{\"k\":\"h\",\"lv\":${b.level},\"x\":"); writeRuns(b.runs, w); w.write("}") }
            is Block.Para -> { w.write("{\"k\":\"p\",\"x\":"); writeRuns(b.runs, w); w.write("}") }
            is Block.Byline -> { w.write("{\"k\":\"by\",\"x\":"); writeRuns(b.runs, w); w.write("}") }
            is Block.DocNo -> { w.write("{\"k\":\"no\",\"x\":"); writeRuns(b.runs, w); w.write("}") }
            is Block.Verse -> { w.write("{\"k\":\"v\",\"lines\":"); writeLines(b.lines, w); w.write("}") }
            is Block.Other -> {
                w.write("{\"k\":"); writeString(b.kind, w); w.write(",\"x\":"); writeRuns(b.runs, w)
                // lines is omitted when empty; readBlock defaults it to an empty list, so the
                // block reads back the same.
                if (b.lines.isNotEmpty()) { w.write(",\"lines\":"); writeLines(b.lines, w) }
                w.write("}")
            }
        }
    }

    @Throws(IOException::class)
    private fun writeLines(lines: List<List<Run>>, w: Writer) {
        w.write("["); lines.forEachIndexed { i, l -> if (i > 0) w.write(","); writeRuns(l, w) }; w.write("]")
    }

    @Throws(IOException::class)
    fun writeRuns(runs: List<Run>, w: Writer) {
        // Mirrors readRuns: Text is written as a bare string, Line as an object under l, and Note
        // as an object under n whose text is a plain string, which readNoteText accepts.
        w.write("[")
        runs.forEachIndexed { i, r ->
            if (i > 0) w.write(",")
            when (r) {
                is Run.Text -> writeString(r.s, w)
                is Run.Line -> { w.write("{\"l\":"); writeString(r.lb, w); w.write("}") }
                is Run.Note -> { w.write("{\"n\":"); writeString(r.s, w); w.write("}") }
            }
        }
        w.write("]")
    }

    @Throws(IOException::class)
    fun writeString(s: String, w: Writer) {
        w.write("\"")
        for (c in s) when (c) {
            '"' -> w.write("\\\""); '\\' -> w.write("\\\\"); '\n' -> w.write("\\n")
            '\r' -> w.write("\\r"); '\t' -> w.write("\\t")
            // Escape all other control chars below 0x20 and U+2028/U+2029 as \uXXXX.
            else -> if (c.code < 0x20 || c == '\u2028' || c == '\u2029') w.write("\\u%04x".format(c.code))
            else w.write(c.code)
        }
        w.write("\"")
    }
}
