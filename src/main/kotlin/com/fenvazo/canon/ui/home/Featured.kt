/*
 * Immutable value pairing a featured item's id and texts with two colors.
 */
package com.fenvazo.canon.ui.home

import androidx.compose.ui.graphics.Color

internal data class Featured(
    val id: String,
    val note: String,
    val short: String,
    val from: Color,
    val to: Color,
)
