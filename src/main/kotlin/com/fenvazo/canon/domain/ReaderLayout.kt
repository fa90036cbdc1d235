/*
 * Turns a block list into reader items. items takes the runs of each Para, or of an Other block
 * that has no lines, and measures their text plus note length. Only when that length exceeds the
 * limit does it call split, tagging every piece with the block index and a part number. itemFor
 * maps a block index back to an item position.
 */
package com.fenvazo.canon.domain

/**
 * 阅读区条目的判定与切分——纯函数，无 Android 依赖。
 * 段落的文字+注长度超过 [MAX_CHARS] 时拆成多条同 [ReaderItem.block] 的条目。
 */
object ReaderLayout {

    /** 单个阅读条目的文字+注长度上限（行标记不计）。 */
    const val MAX_CHARS: Int = 900

    /** 只有文字+注长度超过 [maxChars] 的段落被拆开；其余段落保持单条。 */
    fun items(blocks: List<Block>, maxChars: Int = MAX_CHARS): List<ReaderItem> {
        val out = ArrayList<ReaderItem>(blocks.size)
        blocks.forEachIndexed { bi, b ->
            val runs = when (b) {
                is Block.Para -> b.runs
                is Block.Other -> if (b.lines.isEmpty()) b.runs else null
                else -> null
            }
            // Any other block, or an Other block with lines, gets null runs and always yields one
            // item with empty runs.
            if (runs != null && textLength(runs) > maxChars) {
                split(runs, maxChars).forEachIndexed { pi, parts -> out.add(ReaderItem(bi, pi, b, parts)) }
            } else {
                out.add(ReaderItem(bi, 0, b, runs ?: emptyList()))
            }
        }
        return out
    }

    /** 文字+注总长度（行标记不计）。 */
    fun textLength(runs: List<Run>): Int = runs.sumOf { when (it) { is Run.Text -> it.s.length; is Run.Note -> it.s.length; else -> 0 } }

    /** 按 [maxChars] 切分：保持 run 结构；文字在窗口内的句读处附近下刀，注不拆开。 */
    fun split(runs: List<Run>, maxChars: Int): List<List<Run>> {
        val out = ArrayList<List<Run>>()
        var cur = ArrayList<Run>()
        var len = 0
        // flush resets len, so each new segment measures from zero; Line runs add no length.
        fun flush() { if (cur.isNotEmpty()) { out.add(cur); cur = ArrayList(); len = 0 } }
        for (r in runs) {
            when (r) {
                is Run.Line -> cur.add(r)
                is Run.Note -> {
                    // 已有内容且再加就超 → 先收，注整条放进下一段
                    if (len > 0 && len + r.s.length > maxChars) flush()
                    // A single note longer than maxChars stays whole, so its segment can exceed
                    // the limit.
                    cur.add(r); len += r.s.length
                }
                is Run.Text -> {
                    var rest = r.s
                    // 装满了就在最近的句读处（。；」！？）下刀，续段从句首接
                    while (len + rest.length > maxChars) {
                        // Example: maxChars 900, len 300 and a 1000-char text give cut 600; a '。'
                        // at index 450 (≥300) moves the cut to 451.
                        var cut = maxChars - len
                        val window = rest.substring(0, cut.coerceIn(0, rest.length))
                        val bp = window.indexOfLast { it == '。' || it == '；' || it == '」' || it == '！' || it == '？' }
                        if (bp >= cut / 2) cut = bp + 1 // 句读在窗口后半 → 在句末断
                        // 代理对保护：不把高位代理留在段尾，少断一位，让整个字符进下一段。
                        if (cut in 1 until rest.length && rest[cut - 1].isHighSurrogate()) cut--
                        if (cut <= 0) { flush(); continue }
                        cur.add(Run.Text(rest.substring(0, cut)))
                        rest = rest.substring(cut)
                        flush()
                    }
                    if (rest.isNotEmpty()) { cur.add(Run.Text(rest)); len += rest.length }
                }
            }
        }
        // Emits the trailing partial segment; empty input yields an empty list.
        flush()
        return out
    }

    /** 目录跳转：首个 `block >= [block]` 的条目下标（0 基）；没有则落到末尾。 */
    fun itemFor(items: List<ReaderItem>, block: Int): Int =
        items.indexOfFirst { it.block >= block }.let { if (it < 0) (items.size - 1).coerceAtLeast(0) else it }
}
