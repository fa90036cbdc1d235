package com.fenvazo.canon.ui.reader

import com.fenvazo.canon.domain.Juan
import com.fenvazo.canon.domain.LbIndex
import com.fenvazo.canon.domain.ReaderItem

/** 阅读已加载态：本卷、全卷条目、卷内 lb 索引。 */
data class Loaded(
    val juan: Juan,
    /** 本卷的条目流。 */
    val items: List<ReaderItem>,
    /** 本卷 lb 位置索引。 */
    val lbIndex: LbIndex,
)
