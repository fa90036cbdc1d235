package com.fenvazo.canon.domain

/**
 * 一个列表条目。[block] 是它所属的原始段落下标（不受拆分影响），
 * [part] 在被拆开时为 0,1,2…，否则为 0。[source] 始终是原段落。
 */
data class ReaderItem(val block: Int, val part: Int, val source: Block, val runs: List<Run>)
