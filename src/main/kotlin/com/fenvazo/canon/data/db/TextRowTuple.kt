package com.fenvazo.canon.data.db

/** 检索结果投影。 */
data class TextRowTuple(
    val workId: String,
    val juan: Int,
    val firstLb: String?,
    /** 原始换行偏移表（JSON）。 */
    val lbMap: String,
    val norm: String,
)
