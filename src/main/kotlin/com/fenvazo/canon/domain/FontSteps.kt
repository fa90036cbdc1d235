/*
 * Maps a stored step index to a font-size percent; every lookup and step is clamped into 0..4, so
 * no index ever throws.
 */
package com.fenvazo.canon.domain

/**
 * 全局字号档位：85/100/115/130/150% 五档。
 * 这里是纯逻辑，不碰 Android。
 */
object FontSteps {
    val PERCENTS = intArrayOf(85, 100, 115, 130, 150)
    const val DEFAULT_INDEX = 1            // 100%

    /**
     * For example, larger(4) stays 4 and smaller(0) stays 0.
     */
    fun clamp(i: Int): Int = i.coerceIn(0, PERCENTS.lastIndex)
    fun percent(i: Int): Int = PERCENTS[clamp(i)]
    fun larger(i: Int): Int = clamp(i + 1)
    fun smaller(i: Int): Int = clamp(i - 1)
    fun canGrow(i: Int): Boolean = clamp(i) < PERCENTS.lastIndex
    fun canShrink(i: Int): Boolean = clamp(i) > 0

    /** 把存储里的档位索引读回来；null 或越界落回默认档 */
    fun fromStored(v: Int?): Int = if (v != null && v in PERCENTS.indices) v else DEFAULT_INDEX
}
