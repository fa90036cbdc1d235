/*
 * Compose UI for dictionary lookup. It offers a full screen with debounced suggestions and an
 * in-place sheet that looks up a word selected in a paragraph. Both screens keep the editable
 * query apart from a `submitted` value. A LaunchedEffect keyed on `submitted` calls
 * graph.dict.lookup and moves a LookupState through Busy to Done or Error, and the shared
 * dictResults extension turns that state into LazyColumn items. DictEntryCard renders each entry
 * by parsing its HTML into paragraphs of spans, and QueryField is the shared text field with its
 * submit button.
 */
package com.fenvazo.canon.ui.dict

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.fenvazo.canon.AppGraph
import com.fenvazo.canon.data.DictEntryView
import com.fenvazo.canon.domain.DictHtml
import com.fenvazo.canon.ui.Nav
import com.fenvazo.canon.ui.common.EmptyText
import com.fenvazo.canon.ui.common.GhostButton
import com.fenvazo.canon.ui.common.RedButton
import com.fenvazo.canon.ui.common.Rule
import com.fenvazo.canon.ui.common.TopBar
import com.fenvazo.canon.ui.theme.CanonColors
import com.fenvazo.canon.ui.theme.LocalCanon
import kotlinx.coroutines.delay

/**
 * `initial` seeds both `q` and `submitted`, so a non-blank initial word is looked up on first
 * composition without a tap.
 */
@Composable
fun DictScreen(graph: AppGraph, nav: Nav, initial: String) {
    val c = LocalCanon.current
    // `q` is only the edited text; lookups follow `submitted`, so typing alone never runs a
    // lookup.
    var q by remember { mutableStateOf(initial) }
    var suggestions by remember { mutableStateOf<List<String>>(emptyList()) }
    var state by remember { mutableStateOf<LookupState>(LookupState.Idle) }
    var submitted by remember { mutableStateOf(initial) }
    // A null version means no dictionary is installed. Because null is also the initial value, the
    // offline notice shows until the flow first emits.
    val installedVersion by graph.dict.installedVersion.collectAsState(initial = null)

    // Suggestions are only offered (debounced), never auto-applied
    LaunchedEffect(q) {
        // When `q` equals `submitted`, for example right after a suggestion was tapped, no new
        // suggestions are fetched for the word just chosen.
        if (q.isNotBlank() && q != submitted) {
            // Each keystroke changes `q`, which restarts this effect and cancels the pending
            // delay, so suggest runs only after 250 ms without typing.
            delay(250)
            // A failing suggest yields an empty list, which hides the suggestion block.
            suggestions = runCatching { graph.dict.suggest(q) }.getOrDefault(emptyList())
        } else if (q.isBlank()) suggestions = emptyList()
    }
    // Resubmitting the same text does not change the key, so it does not run the lookup again;
    // blank submissions are ignored.
    LaunchedEffect(submitted) {
        if (submitted.isBlank()) return@LaunchedEffect
        // Busy is set before the suspending lookup so the spinner shows while it runs.
        state = LookupState.Busy
        // A null exception message becomes an empty string in the error text.
        state = runCatching { graph.dict.lookup(submitted) }
            .fold({ LookupState.Done(submitted, it) }) { LookupState.Error(it.message.orEmpty()) }
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("佛學辭典", onBack = nav::back)
        // The input, notice and suggestions form one list item; dictResults then appends the
        // results as further items.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp)) {
            item {
                QueryField(
                    value = q,
                    onChange = { q = it },
                    placeholder = "查術語、人名或偈語",
                    onSubmit = { submitted = q.trim() },
                )
                if (installedVersion == null) {
                    Spacer(Modifier.height(6.dp))
                    Text("尚未安裝辭典，查詢需要網路。",
                        color = c.muted, style = MaterialTheme.typography.labelMedium)
                }
                if (suggestions.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text("你是否想查：",
                        color = c.muted, style = MaterialTheme.typography.labelMedium)
                    suggestions.forEach { s ->
                        Text(
                            s,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { q = s; submitted = s }
                                .padding(vertical = 6.dp),
                        )
                    }
                }
            }
            dictResults(state, c)
        }
    }
}

/**
 * Not composable itself: it only adds items for the given state, and Idle adds none. Both
 * DictScreen and LookupSheet use it.
 */
private fun LazyListScope.dictResults(state: LookupState, c: CanonColors) {
    when (state) {
        LookupState.Idle -> Unit
        // LocalCanon is read inside the item lambda, which is composable, because this extension
        // is not.
        LookupState.Busy -> item { Box(Modifier.padding(24.dp)) { CircularProgressIndicator(color = LocalCanon.current.red) } }
        is LookupState.Error -> item {
            EmptyText("查詢失敗：${state.message}（離線時請先安裝辭典包）")
        }
        is LookupState.Done -> {
            // A finished lookup with no entries shows a not-found message that names the word.
            if (state.entries.isEmpty()) item {
                EmptyText("查無「${state.word}」的辭典條目。")
            } else {
                item {
                    Text(
                        state.word,
                        modifier = Modifier.semantics { heading() },
                        color = c.ink,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                }
                // One item per entry, after a single heading item for the looked-up word.
                state.entries.forEach { e -> item { DictEntryCard(e, c) } }
            }
        }
    }
}

/**
 * Shows the dictionary name as a heading, then one Text per parsed paragraph. Spans with any
 * non-null class are drawn red and the rest plain. Source paragraphs use the small muted style,
 * and the others the large ink style.
 */
@Composable
fun DictEntryCard(e: DictEntryView, c: CanonColors) {
    Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Text(
            e.dictName,
            modifier = Modifier.semantics { heading() },
            color = c.gold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(4.dp))
        // Entry text stays selectable; classed spans are highlighted.
        SelectionContainer {
            Column {
                DictHtml.parse(e.html).forEach { p ->
                    Text(
                        text = buildAnnotatedString {
                            p.spans.forEach { s ->
                                if (s.cls != null) {
                                    withStyle(SpanStyle(color = c.red)) { append(s.text) }
                                } else append(s.text)
                            }
                        },
                        modifier = Modifier.padding(vertical = 4.dp),
                        style = if (p.source) MaterialTheme.typography.bodySmall.copy(color = c.muted)
                        else MaterialTheme.typography.bodyLarge.copy(color = c.ink),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Rule(true)
    }
}

/**
 * Both the keyboard's Search action and the button call onSubmit. The caller decides what counts
 * as submitted, and the field takes the width left beside the button.
 */
@Composable
fun QueryField(value: String, onChange: (String) -> Unit, placeholder: String, onSubmit: () -> Unit) {
    val c = LocalCanon.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text(placeholder, color = c.muted) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
            textStyle = MaterialTheme.typography.bodyLarge.copy(color = c.ink),
            shape = RectangleShape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = c.red,
                unfocusedBorderColor = c.line,
                focusedContainerColor = c.sheet,
                unfocusedContainerColor = c.sheet,
                cursorColor = c.red,
            ),
        )
        // The 56 dp minimum matches the default minimum height of the outlined text field, so the
        // button lines up with it.
        RedButton("查詢", onSubmit, modifier = Modifier.heightIn(min = 56.dp))
    }
}

/**
 * In-place dictionary lookup sheet for a paragraph. The paragraph is shown
 * selectable; the selection toolbar's copy action is captured so that 查辭典
 * can look up the selected word. A hand-entered query field serves as a
 * fallback, and results are rendered inline.
 */
@Composable
fun LookupSheet(graph: AppGraph, paragraph: String, onOpenDict: (String) -> Unit) {
    val c = LocalCanon.current
    val clipboard = LocalClipboardManager.current
    var word by remember { mutableStateOf("") }
    // Set by the selection toolbar while it offers a copy action, cleared on dismiss.
    var copyAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    var state by remember { mutableStateOf<LookupState>(LookupState.Idle) }
    var submitted by remember { mutableStateOf("") }

    // Built once per sheet.
    val toolbar = remember {
        // Remembered so the same toolbar instance is provided across recompositions; its callbacks
        // only write `copyAction`.
        LookupToolbar(onShow = { copyAction = it }, onHide = { copyAction = null })
    }

    // Looks up only what was committed via 查辭典 or the query field.
    LaunchedEffect(submitted) {
        if (submitted.isBlank()) return@LaunchedEffect
        state = LookupState.Busy
        state = runCatching { graph.dict.lookup(submitted) }
            .fold({ LookupState.Done(submitted, it) }) { LookupState.Error(it.message.orEmpty()) }
    }

    // The whole sheet is capped at 640 dp, and the paragraph box below at 180 dp, so the results
    // list keeps room.
    Column(Modifier.fillMaxWidth().heightIn(max = 640.dp).padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
        Text("長按並拖曳選取字詞，再按「查辭典」",
            color = c.muted, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(8.dp))
        // The paragraph, scrollable and selectable in place.
        val scroll = rememberScrollState()
        Box(
            Modifier.fillMaxWidth()
                .heightIn(max = 180.dp)
                .background(c.sheet)
                .border(1.dp, c.lineSoft)
                .verticalScroll(scroll)
                .padding(12.dp)
        ) {
            // Only the paragraph gets the custom toolbar; the query field below keeps the default
            // one.
            CompositionLocalProvider(LocalTextToolbar provides toolbar) {
                SelectionContainer { ParagraphText(paragraph, c) }
            }
        }
        Row(
            Modifier.padding(vertical = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Enabled while the toolbar offers a copy action or a word is typed;
            // the selected word is read back from the clipboard after copying.
            RedButton("查辭典", {
                // Copied into a local val so the delegated state can be smart-cast and called.
                val copy = copyAction
                if (copy != null) {
                    // Running the toolbar's copy puts the selection on the clipboard, which is
                    // then read back as the word.
                    copy()
                    val selected = clipboard.getText()?.text?.trim().orEmpty()
                    if (selected.isNotEmpty()) {
                        // Capped at 20 characters, so a 35-character selection looks up only its
                        // first 20. The word also fills the field below for editing. A
                        // whitespace-only clipboard changes nothing.
                        word = selected.take(20)
                        submitted = word
                    }
                } else if (word.isNotBlank()) {
                    // No selection: fall back to the hand-entered field below.
                    submitted = word.trim()
                }
            }, enabled = copyAction != null || word.isNotBlank())
            // Shown only after a submission, and it opens the submitted text, not any later edit
            // in the field.
            if (submitted.isNotBlank()) {
                GhostButton("在辭典頁開啟", { onOpenDict(submitted) })
            }
        }
        // Hand-entered query; also shows the selected word so it can be corrected.
        QueryField(
            value = word,
            onChange = { word = it },
            placeholder = "或直接輸入詞語",
            onSubmit = { submitted = word.trim() },
        )
        // The list lives in a non-scrolling Column under a height cap, so it gets bounded height
        // and scrolls its own results.
        LazyColumn(Modifier.fillMaxWidth()) { dictResults(state, c) }
    }
}

/** 查詞面板中的段落原文（外層 SelectionContainer 使其可選取）。 */
@Composable
private fun ParagraphText(text: String, c: CanonColors) {
    Text(text, color = c.ink, style = MaterialTheme.typography.bodyLarge)
}
