package com.fenvazo.canon.domain

/**
 * juans may be 0 and juanList() still yields [1]. Example: juans=3 with juanNumbers null gives [1,
 * 2, 3].
 */
data class CatalogWork(
    val id: String,
    val title: String,
    val alias: String?,
    val byline: String,
    val categories: List<Int>,
    val juans: Int,
    val chars: Int,
    val hosted: Boolean,
    val packBytes: Long?,
    val packSha256: String?,
    val simplified: String? = null,
    val pinyin: String? = null,
    val ord: Int = 0,
    /**
     * **真实**卷号 id 列表（卷号不连续的经，juans 仅为计数）。
     * null = 1..juans 连号。**永远用 juanList()，不要把 juans 当末卷号**。
     */
    val juanNumbers: List<Int>? = null,
) {
    /** 经的真实卷号集合。连号经 = 1..juans（至少 1 卷）；否则为 juanNumbers。 */
    fun juanList(): List<Int> = juanNumbers ?: (1..juans.coerceAtLeast(1)).toList()
}
