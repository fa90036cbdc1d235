/*
 * Provides the shared Compose pieces every screen draws with, such as status pages, bars, list
 * rows, headings, dividers, notices and buttons. Each reads its colours from the LocalCanon
 * palette at composition, so a theme change recolours all of them without passing colours in.
 * Several build on one another: TopBar and RowItem emit their own Rule after their content,
 * RetryScreen uses RedButton and SectionHead uses Eyebrow, so callers stack them without adding
 * separators.
 */
package com.fenvazo.canon.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.ui.theme.LocalCanon

/** 載入中：轉圈與一行說明。 */
@Composable
fun Loading(modifier: Modifier = Modifier, text: String = "載入中…") {
    val c = LocalCanon.current
    // The caller's modifier comes first and the padding after it, so the spinner and text centre
    // within whatever width the caller allows.
    Column(modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = c.red)
        Spacer(Modifier.height(12.dp))
        Text(text, color = c.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/** 失敗頁：標題、說明與「重試」。 */
@Composable
fun RetryScreen(title: String, body: String, onRetry: () -> Unit) {
    val c = LocalCanon.current
    // Fills the whole screen, with large vertical padding placing the message well below the top
    // instead of centring it.
    Column(Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 120.dp)) {
        Text(title, color = c.ink, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        Text(body, color = c.muted, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        // Retry only calls back; the caller decides what reloading means (ReaderScreen bumps its
        // reload key).
        RedButton("重試", onRetry)
    }
}

/** 子頁頂列：返回鍵與標題。 */
@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    val c = LocalCanon.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The auto-mirrored arrow flips in right-to-left layouts; 返回 is its content description
        // for accessibility.
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = c.ink) }
        Text(title, color = c.ink, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // TopBar emits two siblings, the Row and this Rule, so the divider sits below the bar only
    // inside a vertical container such as a Column.
    Rule()
}

/** 清單列：標題、副題、右側附註，點擊開啟。 */
@Composable
fun RowItem(title: String, subtitle: String?, trailing: String?, onClick: () -> Unit) {
    val c = LocalCanon.current
    // clickable is applied before padding, so the touch target includes the 14dp vertical padding.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column the remaining width, keeping the trailing note at the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = c.ink, style = MaterialTheme.typography.titleMedium)
            // Null and empty subtitles both skip the line, so no blank line adds height.
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = c.muted, style = MaterialTheme.typography.bodySmall)
        }
        if (trailing != null) Text(trailing, color = c.muted, style = MaterialTheme.typography.labelMedium)
    }
    Rule(true)
}

/** 段落標頭：小字外文眉題 + 標題。 */
@Composable
fun SectionHead(eyebrow: String, title: String, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Eyebrow(eyebrow)
        Text(title, color = LocalCanon.current.ink, style = MaterialTheme.typography.headlineSmall)
    }
}

/** 品牌字樣：紅印與名稱。 */
@Composable
fun Brand() {
    val c = LocalCanon.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(28.dp).background(c.red, RoundedCornerShape(4.dp)), contentAlignment = Alignment.Center) {
            Text("經", color = c.onRed, style = MaterialTheme.typography.titleSmall)
        }
        Spacer(Modifier.width(10.dp))
        Text("漢文大藏經", color = c.ink, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun Eyebrow(text: String) {
    // Uppercases the label; Chinese text has no case and passes through unchanged.
    Text(text.uppercase(), color = LocalCanon.current.gold, style = MaterialTheme.typography.labelSmall)
}

/** 分隔線：[soft] 為列間淡線，[thick] 為粗線。 */
@Composable
fun Rule(soft: Boolean = false, thick: Boolean = false) {
    val c = LocalCanon.current
    // thick only changes height (2dp vs 1dp) and soft only changes colour, so the two flags
    // combine freely.
    Box(Modifier.fillMaxWidth().height(if (thick) 2.dp else 1.dp).background(if (soft) c.lineSoft else c.line))
}

@Composable
fun EmptyText(text: String) {
    Text(text, color = LocalCanon.current.muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 24.dp))
}

/** 提示框；[ai] 標示 AI 衍生內容。 */
@Composable
fun Notice(title: String, body: String, ai: Boolean = false) {
    val c = LocalCanon.current
    // AI notices switch both the border and the title to gold; others use the plain line colour
    // and a red title.
    val edge = if (ai) c.gold else c.line
    // Modifier order matters: the outer padding spaces the box from its neighbours, border and
    // background share the 6dp shape, and the inner padding sits inside the border.
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp).border(1.dp, edge, RoundedCornerShape(6.dp)).background(c.paperSoft, RoundedCornerShape(6.dp)).padding(14.dp)) {
        Text(title, color = if (ai) c.gold else c.red, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        Text(body, color = c.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun RedButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val c = LocalCanon.current
    // When disabled the button switches to the soft line colour and muted text instead of
    // Material's defaults.
    Button(onClick, modifier, enabled = enabled, shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(containerColor = c.red, contentColor = c.onRed, disabledContainerColor = c.lineSoft, disabledContentColor = c.muted)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun GhostButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    val c = LocalCanon.current
    OutlinedButton(onClick, modifier, enabled = enabled, shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = c.ink, disabledContentColor = c.muted)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}
