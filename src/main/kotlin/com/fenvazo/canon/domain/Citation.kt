package com.fenvazo.canon.domain

/**
 * 经名 · 署名 · 经号 · 卷 · 原页 URL —— 引用文本并链回 CBETA 原页。
 */
object Citation {
    fun format(title: String, byline: String, id: String, juan: Int, lb: String?, base: String): String {
        // Strips every trailing slash so joining with "/cbeta/" never doubles it.
        val b = base.trimEnd('/')
        val anchor = if (lb.isNullOrEmpty()) "" else "#$lb"
        return "《$title》，$byline（CBETA $id）卷$juan $b/cbeta/$id/$juan$anchor"
    }
}
