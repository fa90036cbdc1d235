package com.fenvazo.canon.domain

/**
 * 書名 / 部派 / 作者 搜尋排序。
 *
 * 分數分層：
 *  1000：id 完全等於 query（忽略大小寫）
 *   900：書名 normalize 後完全相等
 *   700：書名前綴命中
 *   500：書名子字串命中
 *   450：id 以 query 開頭
 *   400：簡體書名子字串命中
 *   380：pinyin 前綴命中
 *   300：pinyin 任意位置子字串命中
 *   200：byline 子字串命中
 *   +5：query 命中 且 hosted
 * 分數為 0 的條目不列入結果；並列時依書目原順（ord）排序。
 */
object TitleSearch {

    fun search(works: List<CatalogWork>, query: String, limit: Int = 200): List<CatalogWork> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val qNorm = Normalize.forSearch(q)
        if (qNorm.isEmpty()) return emptyList()   // query normalize 成空 → 視為無命中
        val qLower = qNorm.lowercase()

        val scored = ArrayList<Pair<Int, CatalogWork>>()
        for (w in works) {
            val s = score(w, qNorm, qLower)
            if (s > 0) scored.add(s to w)
        }
        // Equal scores keep catalog order by ord.
        scored.sortWith(compareByDescending<Pair<Int, CatalogWork>> { it.first }.thenBy { it.second.ord })
        // A negative limit makes take throw.
        return scored.take(limit).map { it.second }
    }

    private fun score(w: CatalogWork, q: String, qLower: String): Int {
        // Returns before the hosted bonus, so an exact id match always scores exactly 1000.
        if (w.id.equals(q, ignoreCase = true)) return 1000

        val title = Normalize.forSearch(w.title)
        val alias = w.alias?.let { Normalize.forSearch(it) }
        var best = 0
        when {
            title == q || alias == q -> best = 900
            title.startsWith(q) || alias?.startsWith(q) == true -> best = 700
            title.contains(q) || alias?.contains(q) == true -> best = 500
        }
        // Only reached when title and alias missed, so a title substring hit (500) outranks an id
        // prefix (450).
        if (best == 0 && w.id.lowercase().startsWith(qLower)) best = 450

        if (best == 0) {
            val st = w.simplified
            if (st != null && Normalize.forSearch(st).contains(q)) best = 400
        }
        if (best == 0) {
            val pin = w.pinyin
            // 僅當 query 全為小寫 a–z 時才比對 pinyin
            if (pin != null && qLower.all { it in 'a'..'z' } && pin.lowercase().contains(qLower)) {
                best = if (pin.lowercase().startsWith(qLower)) 380 else 300
            }
        }
        if (best == 0 && Normalize.forSearch(w.byline).contains(q)) best = 200

        // Only hits get the bonus, so zero stays excluded; a hosted substring hit scores 505,
        // above 500 but below 700.
        if (best > 0 && w.hosted) best += 5
        return best
    }
}
