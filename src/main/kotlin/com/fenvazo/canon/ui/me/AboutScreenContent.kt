/*
 * Fills one lazy-list item of the About screen: the brand, the app and data versions, the text
 * license with a tappable license link, the AI-content notice, the privacy statement, the
 * open-source library list and a backend note. All text color comes from the given palette. The
 * data version and the CBETA version are read from graph.catalog each time the item composes. The
 * link opens through ctx as an external view intent.
 */
package com.fenvazo.canon.ui.me

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.ui.common.Brand
import com.fenvazo.canon.ui.common.Notice
import com.fenvazo.canon.ui.theme.CanonColors

/** Content-lambda of [AboutScreen]'s section list. */
class AboutScreenContent(private val c: CanonColors, private val graph: AppGraph, private val ctx: Context) {
    @Composable
    fun LazyItemScope.Content() {
        Brand()
        Spacer(Modifier.height(12.dp))
        Text("版本 0.1.0（1）", color = c.ink, style = MaterialTheme.typography.bodyMedium)
        // An empty data version shows as "—", so the line never ends with a blank value.
        val version = graph.catalog.dataVersion().ifEmpty { "—" }
        Text("資料版本 $version · ${graph.catalog.cbetaVersion}", color = c.ink, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(20.dp))
        Section(
            "經文來源與授權",
            "經文資料來自中華電子佛典協會（CBETA）電子佛典集成，依 CC BY-NC-SA 3.0（姓名標示—非商業性—相同方式分享）授權使用。本 App 免費、非商業，經文逐字呈現，不作修改。",
        )
        val cbetaUrl = "https://creativecommons.org/licenses/by-nc-sa/3.0/deed.zh_TW"
        // The 48 dp minimum height and the vertical padding are applied together with clickable,
        // so the whole padded row responds to a tap, not just the glyphs.
        Text(
            "CBETA 授權條款",
            modifier =
                Modifier
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button) {
                        // runCatching swallows any failure from startActivity, such as no app
                        // being able to handle the URL. A tap then does nothing instead of
                        // crashing the screen.
                        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(cbetaUrl))) }
                    }.padding(vertical = 12.dp),
            color = c.red,
            style = MaterialTheme.typography.bodyMedium,
        )
        Section(
            "AI 內容聲明",
            "未來若提供導讀、故事或精華等衍生內容，一律標示「AI 導讀 · 非經文」，並與經文分開呈現；經文本身絕不經 AI 改寫。",
        )
        // With ai = true, the notice displays the exact label promised in the section above.
        Notice("AI 導讀 · 非經文", "此標示用於任何 AI 生成的衍生內容（目前版本尚無此類內容）。", ai = true)
        Spacer(Modifier.height(16.dp))
        Section(
            "隱私",
            "App 不收集個人資料，書籤與進度僅存於本機。App 只連線到經文伺服器（${"https://canon-data.example".removePrefix("https://").removePrefix("http://")}）以取得目錄、經文、檢索與辭典，不含任何分析或廣告 SDK。",
        )
        // Each LIBS entry appears on its own line.
        Section("開源元件", LIBS.joinToString("\n"))
        Section("資料服務", "後端：canon-data.example（漢文大藏經網站）")
    }
}
