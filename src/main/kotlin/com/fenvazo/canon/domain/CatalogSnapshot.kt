package com.fenvazo.canon.domain

/** 目录快照：数据版本、分类、经藏与经目。 */
data class CatalogSnapshot(
    val dataVersion: String,
    val categories: List<String>,
    val canons: Map<String, String>,   // 经藏 id → 名
    val works: List<CatalogWork>,
)
