package com.fenvazo.canon.domain

/** 检索命中：workId/juan + lb + 上下文片段 + 命中区间（相对片段）。 */
data class OfflineHit(
    val workId: String,
    val juan: Int,
    val lb: String?,
    val snippet: String,
    val matchStart: Int,
    val matchLength: Int,
)
