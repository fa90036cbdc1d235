package com.fenvazo.canon.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 语义色板。
 */
data class CanonColors(
    val paper: Color,
    val paperSoft: Color,
    val sheet: Color,
    val ink: Color,
    val muted: Color,
    val red: Color,
    val onRed: Color,
    val gold: Color,
    val line: Color,
    val lineSoft: Color,
    val mark: Color,
    val dark: Boolean,
)
