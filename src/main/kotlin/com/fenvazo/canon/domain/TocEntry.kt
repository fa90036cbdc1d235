package com.fenvazo.canon.domain

/**
 * 目次條目。
 */
data class TocEntry(
    val indent: Int,
    val title: String,
    val juan: Int,
    val lb: String
)
