/*
 * Turns raw numbers into display text: byte sizes in binary units, character counts that switch to
 * 萬字 at ten thousand, and 1–999 as Chinese numerals built digit by digit.
 */
package com.fenvazo.canon.domain

import java.util.Locale

/** 字节数的可读显示。 */
fun formatBytes(b: Long): String = when {
    b >= 1024L * 1024 * 1024 -> "%.1f GB".format(Locale.ROOT, b / (1024.0 * 1024 * 1024))
    b >= 1024L * 1024 -> "%.1f MB".format(Locale.ROOT, b / (1024.0 * 1024))
    // Binary units; 1536 bytes shows as 2 KB because %.0f rounds.
    b >= 1024 -> "%.0f KB".format(Locale.ROOT, b / 1024.0)
    else -> "$b B"
}

/** 字数显示：不足一万显示实际字数，满一万以“萬字”计（如 1.7 萬字）。 */
fun formatChars(n: Int): String = if (n >= 10_000) "%.1f 萬字".format(Locale.ROOT, n / 10_000.0) else "%,d 字".format(Locale.ROOT, n)

private val CN_DIGITS = arrayOf("", "一", "二", "三", "四", "五", "六", "七", "八", "九")

/** 1–999 转中文数字（如 十二、二十、一百零五）；范围外原样返回阿拉伯数字。 */
fun chineseNumber(n: Int): String {
    if (n <= 0 || n >= 1000) return n.toString()
    // Splits the number into hundreds, tens and units: 105 gives h=1, t=0, u=5, so the else branch
    // inserts 零 and the result is 一百零五.
    val h = n / 100; val t = (n / 10) % 10; val u = n % 10
    return buildString {
        if (h > 0) append(CN_DIGITS[h]).append("百")
        // A leading ten drops 一 only without hundreds: 12 gives 十二, 112 gives 一百一十二.
        if (t > 0) { if (!(h == 0 && t == 1)) append(CN_DIGITS[t]); append("十") }
        else if (h > 0 && u > 0) append("零")
        if (u > 0) append(CN_DIGITS[u])
    }
}
