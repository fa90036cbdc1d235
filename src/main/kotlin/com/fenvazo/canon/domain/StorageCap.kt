package com.fenvazo.canon.domain

/** 容量上限档。0 = 不限制。 */
object StorageCap {
    /**
     * 0 means unlimited and is listed last.
     */
    val CHOICES_MB = intArrayOf(512, 1024, 2048, 5120, 0)
    fun label(mb: Int): String =
        if (mb == 0) "不限" else if (mb >= 1024) "${mb / 1024} GB" else "$mb MB"

    /** 解压膨胀系数：按包大小的 3 倍计。 */
    const val EXPANSION = 3L

    /**
     * 能否容纳一个包：空间预留 ∧ 容量上限。
     * - [freeBytes] 下限：设备余量须不少于包大小的 [EXPANSION] + 1 倍，无论上限设多少都检查。
     * - [capMb] 下限：已用 + [EXPANSION]×包大小 ≤ 上限。
     * [freeBytes] 未知（<0）时跳过预留检查。
     */
    fun allows(capMb: Int, usedBytes: Long, packBytes: Long, freeBytes: Long): Boolean {
        // A 100 MB pack needs 400 MB free: three times for unpacking plus the pack itself.
        val need = (EXPANSION + 1) * packBytes
        if (freeBytes in 0 until need) return false // 设备空间不足
        if (capMb == 0) return true // 不限
        val capBytes = capMb.toLong() * 1024 * 1024
        return usedBytes + EXPANSION * packBytes <= capBytes
    }
}
