/*
 * Removes whitespace and punctuation from text so that search terms and indexed text are compared
 * only on the characters that remain, and every other character is kept as it is. A lookup table
 * is built once from DELETE_CHARS, and both isDeleted and forSearch read it. forSearch first scans
 * for the first character to delete, and only then copies the text while skipping deleted
 * characters.
 */
package com.fenvazo.canon.domain

/** 搜索规范化：删除空白与标点，其余字符原样保留。 */
object Normalize {

    /** 删字集（全局丢弃）：whitespace + ASCII/全角 punct + CJK 括号书名号 + 兼容标点。 */
    const val DELETE_CHARS: String =
        " \t\n\r\u000C\u000B\u00A0\u1680\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009\u200A\u200B" +
        "\u2028\u2029\u202F\u205F\u3000\uFEFF" +
        // ASCII punctuation
        "!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~" +
        // fullwidth punct/brackets: 、。〃 〈〉《》「」『』【】〔〕〖〗〘〙〚〛 〝〞〟 〰
        "\u3001\u3002\u3003\u3008\u3009\u300A\u300B\u300C\u300D\u300E\u300F\u3010\u3011\u3014\u3015" +
        "\u3016\u3017\u3018\u3019\u301A\u301B\u301D\u301E\u301F\u3030" +
        // hyphen/dash variants
        "\u2010\u2011\u2012\u2013\u2014\u2015\u2016" +
        // quotes, daggers, bullets, ellipsis, primes, angle quotes
        "\u2018\u2019\u201A\u201B\u201C\u201D\u201E\u201F\u2020\u2021\u2022\u2025\u2026\u2027\u2032\u2033" +
        "\u2039\u203A" +
        // ※ ‼ ⁇ ⁈ ⁉
        "\u203B\u203C\u2047\u2048\u2049" +
        // box drawing (lines)
        "\u2500\u2501" +
        // middle dot ·, katakana middle ・, bullseye ◎
        "\u00B7\u30FB\u25CE" +
        // CJK compatibility / small form punct
        "\uFE30\uFE31\uFE32\uFE33\uFE34\uFE35\uFE36\uFE37\uFE38\uFE39\uFE3A\uFE3B\uFE3C\uFE3D\uFE3E\uFE3F" +
        "\uFE40\uFE41\uFE42\uFE43\uFE44\uFE45\uFE46\uFE47\uFE48\uFE49\uFE4A\uFE4B\uFE4C\uFE4D\uFE4E\uFE4F" +
        "\uFE50\uFE51\uFE52\uFE54\uFE55\uFE56\uFE57\uFE58\uFE59\uFE5A\uFE5B\uFE5C\uFE5D\uFE5E\uFE5F" +
        "\uFE60\uFE61\uFE62\uFE63\uFE64\uFE65\uFE66\uFE68\uFE69\uFE6A\uFE6B" +
        // fullwidth ASCII punct and halfwidth CJK punct
        "\uFF01\uFF02\uFF03\uFF04\uFF05\uFF06\uFF07\uFF08\uFF09\uFF0A\uFF0B\uFF0C\uFF0D\uFF0E\uFF0F" +
        "\uFF1A\uFF1B\uFF1C\uFF1D\uFF1E\uFF1F\uFF20" +
        "\uFF3B\uFF3C\uFF3D\uFF3E\uFF3F\uFF40" +
        "\uFF5B\uFF5C\uFF5D\uFF5E\uFF5F\uFF60\uFF61\uFF62\uFF63\uFF64\uFF65"

    /**
     * Has one slot for every UTF-16 code unit, so indexing by c.code is always in range and each
     * check takes constant time.
     */
    private val table: BooleanArray = BooleanArray(0x10000).also {
        for (c in DELETE_CHARS) it[c.code] = true
    }

    fun isDeleted(c: Char): Boolean = table[c.code]

    /** 检索规范化：仅删字；其余字符原样。 */
    fun forSearch(text: String): String {
        var i = 0
        val n = text.length
        // find first deleted char
        var firstDel = -1
        // This first pass only locates the first deletion, so text with nothing to delete costs no
        // allocation.
        while (i < n) {
            if (table[text[i].code]) { firstDel = i; break }
            i++
        }
        // Empty input, or input with no deletable character, returns the same String instance.
        if (firstDel < 0) return text
        // build with deletions skipped
        val sb = StringBuilder(text.length)
        // Copies the clean prefix in one call: for "ab, c", firstDel is 2, the prefix "ab" is
        // copied, then the comma and space are skipped, giving "abc".
        sb.append(text, 0, firstDel)
        i = firstDel
        while (i < n) {
            val c = text[i]
            if (!table[c.code]) sb.append(c)
            i++
        }
        return sb.toString()
    }
}
