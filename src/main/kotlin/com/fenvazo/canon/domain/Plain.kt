package com.fenvazo.canon.domain

/** Blocks → normalised plain text + lb offset index. */
object Plain {

    fun ofBlocks(blocks: List<Block>): String {
        val sb = StringBuilder()
        for (b in blocks) appendRaw(b, sb)
        // Deletion is per character, so normalising the join equals joining normalised runs; Line
        // runs add nothing, so text meets across line breaks.
        return Normalize.forSearch(sb.toString())
    }

    /** Concatenate a block's text+notes without normalisation (caller may normalise). */
    fun rawText(b: Block): String {
        val sb = StringBuilder()
        appendRaw(b, sb)
        return sb.toString()
    }

    fun appendRaw(b: Block, sb: StringBuilder) {
        for (r in b.allRuns()) when (r) {
            is Run.Text -> sb.append(r.s)
            is Run.Note -> sb.append(r.s)
            is Run.Line -> {}
        }
    }

    /** Joined text with normalisation + per-line lb offsets, for offline search. */
    fun indexed(b: Block): Indexed {
        val sb = StringBuilder()
        val offs = ArrayList<Int>()
        val lbs = ArrayList<String>()
        // Each run is normalised before appending, so an offset recorded at a Line run points into
        // the normalised text.
        for (r in b.allRuns()) when (r) {
            is Run.Text -> sb.append(Normalize.forSearch(r.s))
            is Run.Note -> sb.append(Normalize.forSearch(r.s))
            is Run.Line -> { offs += sb.length; lbs += r.lb }
        }
        return Indexed(sb.toString(), offs.toIntArray(), lbs)
    }

    /** Normalised text + sorted (offset, lb) mapping for offline search/indexing.
     *  `lbAt(offset)` = the lb whose segment contains that normalised offset. */
    data class Indexed(val norm: String, val lbOffsets: IntArray, val lbs: List<String>) {
        fun lbAt(offset: Int): String? {
            var best: String? = null
            // Offsets are non-decreasing in run order, so the scan stops at the first one past
            // offset. Equal offsets resolve to the later lb, and the result is null before the
            // first line.
            for (i in lbOffsets.indices) if (lbOffsets[i] <= offset) best = lbs[i] else break
            return best
        }
        /** Encodes the mapping as comma-separated `offset:lb` pairs. */
        fun encodeMap(): String =
            lbOffsets.indices.joinToString(",") { "${lbOffsets[it]}:${lbs[it]}" }

        /**
         * Arrays compare by identity in generated equals, hence contentEquals; hashing norm alone
         * stays consistent with this.
         */
        override fun equals(other: Any?): Boolean =
            other is Indexed && other.norm == norm && other.lbs == lbs && other.lbOffsets.contentEquals(lbOffsets)

        override fun hashCode(): Int = norm.hashCode()

        companion object {
            /** Looks up the lb for [offset] in an [encodeMap] string; [fallback] before the first entry. */
            fun lbAt(encoded: String, offset: Int, fallback: String?): String? {
                var best = fallback
                if (encoded.isEmpty()) return best
                // An lb containing a comma would be split apart here; parts without a colon or a
                // numeric offset are skipped.
                for (part in encoded.split(',')) {
                    val c = part.indexOf(':')
                    if (c < 0) continue
                    val off = part.substring(0, c).toIntOrNull() ?: continue
                    if (off <= offset) best = part.substring(c + 1) else break
                }
                return best
            }
        }
    }
}
