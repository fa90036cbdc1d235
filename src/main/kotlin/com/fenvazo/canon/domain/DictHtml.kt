/*
 * Turns dictionary-entry HTML into paragraphs of class-tagged text spans, and separately pulls
 * plain text plus highlight ranges out of mark markup. parse scans the input once, buffering
 * character data; flushText turns that buffer into a decoded Span carrying the innermost open
 * span's class, and endPara closes the current paragraph. decode is shared by parse and marks to
 * resolve named and numeric entities.
 */
package com.fenvazo.canon.domain

import java.util.Locale

/**
 * 辞书词条的极简 HTML 解析器：只处理 p、br、span 标签与实体转义。
 * Unicode 代码点经 String(Character.toChars) 还原。
 */
object DictHtml {
    /**
     * cls is the class of the innermost open span at flush time, or null outside any span or when
     * that span had no class.
     */
    data class Span(val text: String, val cls: String?)
    /**
     * source is true when the opening p tag's space-separated class list contains "src".
     */
    data class Para(val spans: List<Span>, val source: Boolean)

    fun parse(html: String): List<Para> {
        val paras = ArrayList<Para>()
        var cur = ArrayList<Span>()
        var curSource = false
        val spanStack = ArrayList<String?>()
        val text = StringBuilder()

        fun flushText() {
            if (text.isNotEmpty()) {
                cur.add(Span(decode(text.toString()), spanStack.lastOrNull()))
                text.setLength(0)
            }
        }
        fun endPara() {
            flushText()
            val kept = cur.filter { it.text.isNotEmpty() }
            // Paragraphs holding only whitespace, including lone br newlines, are dropped, so "<p>
            // </p>" yields nothing.
            if (kept.isNotEmpty() && kept.any { it.text.isNotBlank() })
                paras.add(Para(kept, curSource))
            // Resetting curSource means text after a closing p starts a paragraph that is not a
            // source one.
            cur = ArrayList(); curSource = false
        }

        var i = 0
        val n = html.length
        while (i < n) {
            val c = html[i]
            if (c != '<') { text.append(c); i++; continue }
            val close = html.indexOf('>', i)
            // An unterminated '<' and everything after it are kept as text.
            if (close < 0) { text.append(html, i, n); break }
            val tag = html.substring(i + 1, close).trim()
            i = close + 1
            val isEnd = tag.startsWith("/")
            // The name stops at the first non-alphanumeric character, so "br/" gives "br" and
            // "/span" gives "span".
            val name = tag.removePrefix("/").takeWhile { it.isLetterOrDigit() }.lowercase(Locale.ROOT)
            // Only a double-quoted class attribute is recognized.
            val cls = Regex("""class\s*=\s*"([^"]*)"""").find(tag)?.groupValues?.get(1)
            when (name) {
                "p" -> { endPara(); if (!isEnd) curSource = cls?.split(' ')?.contains("src") == true }
                "br" -> { flushText(); cur.add(Span("\n", spanStack.lastOrNull())) }
                "span" -> {
                    flushText()
                    // A closing span with nothing open is ignored.
                    if (isEnd) { if (spanStack.isNotEmpty()) spanStack.removeAt(spanStack.lastIndex) }
                    else spanStack.add(cls)
                }
                else -> { /* 忽略 */ }
            }
        }
        /**
         * Text after the last tag is still emitted, so input with no p tag becomes one paragraph.
         */
        endPara()
        return paras
    }

    fun decode(s: String): String {
        if ('&' !in s) return s
        return Regex("""&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);""").replace(s) { m ->
            val ent = m.groupValues[1]; ENT[ent]
                ?: when {
                    // "&#x41;" parses 0x41 = 65 and becomes the one character with that code
                    // point.
                    ent.startsWith("#x") -> ent.substring(2).toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: m.value
                    ent.startsWith("#") -> ent.substring(1).toIntOrNull()?.let { String(Character.toChars(it)) } ?: m.value
                    else -> m.value
                }
        }
    }

    private val ENT = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00a0", "#39" to "'",
    )

    /**
     * 解析 <mark> 高亮：返回剥掉标签后的纯文本（保留原有空白/换行）与命中区间。
     * 只有 <mark> 产生区间，其余标签一律剥掉；未闭合的 '<' 原样保留。
     */
    fun marks(html: String): Pair<String, List<IntRange>> {
        val out = StringBuilder()
        val ranges = ArrayList<IntRange>()
        var open = -1
        var i = 0
        val n = html.length
        while (i < n) {
            when {
                html.startsWith("<mark>", i) -> { open = out.length; i += 6 }
                html.startsWith("</mark>", i) -> {
                    // Ranges are end-exclusive indices into the output; an empty mark or a close
                    // with no open mark adds nothing.
                    if (open >= 0 && out.length > open) ranges.add(open until out.length)
                    open = -1; i += 7
                }
                html[i] == '<' -> {
                    val c = html.indexOf('>', i)
                    // An unclosed '<' is copied as a literal character.
                    if (c > 0) i = c + 1 else { out.append(html[i]); i++ }
                }
                html[i] == '&' -> {
                    // 分号在 10 个字符以内的视为实体，交给 decode 还原
                    val semi = html.indexOf(';', i)
                    // Ranges count decoded characters: "&amp;" has its semicolon at i+4 and adds
                    // one character to out.
                    if (semi in (i + 1)..(i + 10)) { out.append(decode(html.substring(i, semi + 1))); i = semi + 1 }
                    else { out.append(html[i]); i++ }
                }
                else -> { out.append(html[i]); i++ }
            }
        }
        return out.toString() to ranges
    }
}
