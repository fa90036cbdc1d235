/*
 * Pairs the juan and mulu lists; either one decodes as empty when absent from the input.
 */
package com.fenvazo.canon.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TocResponse(
    val juans: List<TocJuan> = emptyList(),
    val mulu: List<TocMulu> = emptyList()
)
