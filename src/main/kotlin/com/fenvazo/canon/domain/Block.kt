package com.fenvazo.canon.domain

/**
 * 领域模型 —— 纯 Kotlin，无 Android / org.json 依赖。
 * [Block] 是一卷正文的结构化块流。
 */
sealed interface Block {
    /**
     * level is stored as given; nothing here checks its range.
     */
    data class Heading(val level: Int, val runs: List<Run>) : Block   // 品题 / 标题（含级别）
    data class Para(val runs: List<Run>) : Block                      // 段落 / 经文散句
    /**
     * Each inner list is one verse line; allRuns() flattens them in order, so line boundaries are
     * lost there.
     */
    data class Verse(val lines: List<List<Run>>) : Block              // 偈颂（每行一句）
    data class Byline(val runs: List<Run>) : Block                    // 题记 / 作译者署名
    data class DocNo(val runs: List<Run>) : Block                     // 经号
    /** 其他 kind 的兜底：不丢内容（runs + 偈句都收）。 */
    data class Other(val kind: String, val runs: List<Run>, val lines: List<List<Run>>) : Block
}

/** 块内全部文字 Run（含偈句）。 */
fun Block.allRuns(): List<Run> = when (this) {
    is Block.Heading -> runs
    is Block.Para -> runs
    is Block.Verse -> lines.flatten()
    is Block.Byline -> runs
    is Block.DocNo -> runs
    is Block.Other -> runs + lines.flatten()
}
