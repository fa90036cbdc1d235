/*
 * Text and Note runs count toward ReaderLayout length limits; Line runs never do.
 */
package com.fenvazo.canon.domain

/**
 * 一段文字的渲染片断：普通文字、行号标记、注。
 */
sealed interface Run {
    data class Text(val s: String) : Run
    data class Line(val lb: String) : Run
    data class Note(val s: String) : Run
}
