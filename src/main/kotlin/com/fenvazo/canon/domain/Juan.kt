/*
 * Holds one juan's blocks, optional work metadata, and optional prev and next numbers.
 */
package com.fenvazo.canon.domain

data class Juan(
    val juan: Int,
    val title: String,
    val updated: String?,
    val blocks: List<Block>,
    val workId: String? = null,
    val workTitle: String? = null,
    val byline: String? = null,
    val prev: Int? = null,
    val next: Int? = null,
    val dataVersion: String? = null,
)
