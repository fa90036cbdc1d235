package com.fenvazo.canon.domain

/**
 * 行号索引：把 lb（行号）映射到本卷的 block 下标。
 * 行号取自各 block 中的 Run.Line；同一 lb 只记第一次出现的 block。
 */
class LbIndex(blocks: List<Block>) {
    private val order = ArrayList<String>()                 // 按 block 出现顺序
    private val blockOf = HashMap<String, Int>()

    init {
        blocks.forEachIndexed { bi, b ->
            b.allRuns().forEach { r ->
                if (r is Run.Line && blockOf.putIfAbsent(r.lb, bi) == null) order.add(r.lb)
            }
        }
    }

    /** lb → 该 lb 落在的 block：精确命中优先，否则取字典序 ≤lb 的最大标记；都没有则为 null */
    fun blockFor(lb: String?): Int? {
        if (lb.isNullOrEmpty()) return null
        blockOf[lb]?.let { return it }
        var best: String? = null
        for (l in order) {
            // The comparison is on strings, so "10" sorts before "9". An lb below every marker
            // returns null.
            if (l <= lb && (best == null || l > best)) best = l
        }
        return best?.let { blockOf[it] }
    }

    /** block → 其第一个 Run.Line 的 lb；无则沿用前面最近一个带行号 block 的末个 lb */
    fun lbForBlock(blocks: List<Block>, index: Int): String? {
        if (index !in blocks.indices) return null
        blocks[index].allRuns().filterIsInstance<Run.Line>().firstOrNull()?.let { return it.lb }
        // This walks backwards and takes the last lb of the nearest earlier block.
        for (i in index - 1 downTo 0) {
            blocks[i].allRuns().filterIsInstance<Run.Line>().lastOrNull()?.let { return it.lb }
        }
        return null
    }

    val size: Int get() = order.size
}
