package com.fenvazo.canon.data

import com.fenvazo.canon.domain.TocEntry

/**
 * 一部作品的卷 / 目录结构。
 *
 * juans：卷号。
 * toc：目录条目。
 * fromPack：结构是否来自包。
 */
data class WorkStructure(
    val juans: List<Int>,
    val toc: List<TocEntry>,
    val fromPack: Boolean,
)
