/*
 * Turns one reader item's domain block into Compose text. runsText flattens a run list into a
 * single AnnotatedString with styled notes and optional line codes. ReaderBlock picks the size,
 * padding and layout for each block kind, and multiplies every font size and line height by the
 * reader's scale. It builds one modifier carrying the highlight, tap and long-press handling,
 * which every branch shares. Paragraphs, and Other blocks without lines, go through ParaText.
 */
package com.fenvazo.canon.ui.reader

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.fenvazo.canon.domain.Block
import com.fenvazo.canon.domain.ReaderItem
import com.fenvazo.canon.domain.Run
import com.fenvazo.canon.ui.theme.CanonColors
import com.fenvazo.canon.ui.theme.Serif
import com.fenvazo.canon.ui.theme.ZhHant

/** 由 canon 的 Run 多態清單組「帶 style 的單一 AnnotatedString」— 注疏小字
 *  Run、行碼（灰色等寬）以 SpanStyle 疊加；行碼在 [lineNumbers] 為 false 時整段
 *  不輸出（讀者選項）。 */
fun runsText(runs: List<Run>, c: CanonColors, lineNumbers: Boolean): AnnotatedString = buildAnnotatedString {
    // Runs are appended in list order into one string, and an empty list yields empty text. A Line
    // run becomes its code with leading zeros stripped, wrapped in thin spaces, so "007" shows as
    // a small raised 7.
    for (r in runs) {
        when (r) {
            is Run.Text -> append(r.s)
            is Run.Note -> withStyle(SpanStyle(color = c.muted, fontSize = 0.78.em)) {
                // A note that already opens with a full-width or ASCII parenthesis is kept as
                // given. Otherwise full-width parentheses are added, so "注" becomes "（注）".
                val t = r.s; val wrapped = t.startsWith("（") || t.startsWith("(")
                if (!wrapped) append("（"); append(t); if (!wrapped) append("）")
            }
            // 行碼：等寬、淡灰、小、微上標；[lineNumbers] 為 false（讀者選項）時
            // 整段不輸出
            is Run.Line -> if (lineNumbers) withStyle(SpanStyle(
                color = c.muted.copy(alpha = 0.75f), fontSize = 0.5.em,
                fontFamily = FontFamily.Monospace, baselineShift = BaselineShift(0.35f))
            ) { append("\u2009${r.lb.trimStart('0')}\u2009") }
        }
    }
}

/** 由流程項組「單一 Text」— 標題/署名等（每 part 各自一顆）。
 *  高亮與點按/長按掛在本顆 Modifier 上。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ReaderBlock(
    item: ReaderItem,
    c: CanonColors,
    scale: Float,
    lineNumbers: Boolean,
    highlighted: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
) {
    // Every block kind copies this base style. Centered line-height alignment with no trim splits
    // the extra leading evenly above and below each line, including the first and last lines.
    val base = TextStyle(
        color = c.ink, fontFamily = Serif, localeList = ZhHant,
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.None,
        ),
    )
    // Body size for paragraphs, verse and Other lines: 19sp at scale 1.0, or 22.8sp at scale 1.2.
    val body = (19 * scale).sp
    // 點 tap、長按 onLongPress（無障礙 onLongClick 接長按語義）。
    // 用 remember(onLongPress) 只在長按 lambda 變時重建。
    val longPressSemantics = remember(onLongPress) {
        { sem: SemanticsPropertyReceiver ->
            sem.onLongClick(label = "段落選項") { onLongPress(); true }
        }
    }
    // Each branch appends its padding after this chain. Because padding comes last, the highlight
    // background and the tap and long-press area also cover the padded margin.
    val mod = Modifier.fillMaxWidth()
        .then(if (highlighted) Modifier.background(c.mark) else Modifier)
        .combinedClickable(
            onLongClickLabel = "段落選項", onLongClick = onLongPress,
            onClick = onTap,
        )
        .semantics(properties = longPressSemantics)

    // ParaText renders item.runs rather than the block's own runs, so each part shows only its own
    // text.
    when (val b = item.source) {
        is Block.Heading -> {
            val t = runsText(b.runs, c, lineNumbers)
            // Any level other than 1 or 2 falls back to 19, the same as body size at scale 1.0.
            val size = when (b.level) { 1 -> 24; 2 -> 21; else -> 19 }
            // The heading() semantics sits beside the shared long-press action, so screen readers
            // can jump between headings.
            Text(t, modifier = mod.padding(top = 18.dp, bottom = 10.dp)
                .semantics { heading() },
                style = base.copy(fontSize = (size * scale).sp, fontWeight = FontWeight.Medium,
                    letterSpacing = (if (b.level == 1) 0.12 else 0.05).em,
                    lineHeight = (when (b.level) { 1 -> 36; 2 -> 32; else -> 30 } * scale).sp))
        }
        is Block.Byline -> {
            val t = runsText(b.runs, c, lineNumbers)
            Text(t, modifier = mod.padding(vertical = 8.dp),
                style = base.copy(color = c.muted, fontSize = (16 * scale).sp,
                    textAlign = TextAlign.End, lineHeight = (28 * scale).sp))
        }
        is Block.DocNo -> {
            val t = runsText(b.runs, c, lineNumbers)
            Text(t, modifier = mod.padding(vertical = 6.dp),
                style = base.copy(color = c.muted, fontSize = (13 * scale).sp,
                    lineHeight = (22 * scale).sp))
        }
        is Block.Verse -> Column(mod.padding(start = (38 * scale).dp, top = 6.dp, bottom = 12.dp)) {
            // Each verse line is its own Text, so lines never reflow into one another. The column
            // is indented by 38dp times the scale, for example 45.6dp at scale 1.2.
            for (ln in b.lines) {
                Text(runsText(ln, c, lineNumbers),
                    style = base.copy(fontSize = body, lineHeight = (body.value * 1.85f).sp))
            }
        }
        is Block.Other -> if (b.lines.isNotEmpty()) {
            // An Other block that has lines is laid out like verse. Its runs come first as an
            // optional lead line, and each line follows in order.
            Column(mod.padding(start = (38 * scale).dp, top = 6.dp, bottom = 12.dp)) {
                if (b.runs.isNotEmpty()) Text(runsText(b.runs, c, lineNumbers),
                    style = base.copy(fontSize = body, lineHeight = (body.value * 1.85f).sp))
                for (ln in b.lines) {
                    Text(runsText(ln, c, lineNumbers),
                        style = base.copy(fontSize = body, lineHeight = (body.value * 1.85f).sp))
                }
            }
        } else ParaText(item, base, body, c, lineNumbers, mod)
        is Block.Para -> ParaText(item, base, body, c, lineNumbers, mod)
    }
}

/**
 * Shows paragraph text justified, with a line height of 1.9 times the body size, for example
 * 36.1sp at 19sp. Only part 0 gets top padding, so a paragraph split over several items reads as
 * one continuous block.
 */
@Composable
private fun ParaText(
    item: ReaderItem, base: TextStyle, body: TextUnit, c: CanonColors,
    lineNumbers: Boolean, mod: Modifier,
) {
    val t = runsText(item.runs, c, lineNumbers)
    Text(t, modifier = mod.padding(top = if (item.part == 0) 8.dp else 0.dp, bottom = 8.dp),
        style = base.copy(fontSize = body, textAlign = TextAlign.Justify,
            lineHeight = (body.value * 1.9f).sp))
}
