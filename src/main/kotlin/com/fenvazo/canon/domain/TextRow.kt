package com.fenvazo.canon.domain

/**
 * 一条检索/展示用的文字行。
 *
 * @property workId 作品编号。
 * @property juan 卷号。
 * @property firstLb 首个行号；没有行号时为 null。
 * @property lbMap 行号映射。
 * @property norm 规范化后的文字。
 */
data class TextRow(
    val workId: String,
    val juan: Int,
    val firstLb: String?,
    val lbMap: String,
    val norm: String,
)
