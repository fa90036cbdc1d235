package com.fenvazo.canon.data

import com.fenvazo.canon.data.db.CatalogWorkEntity
import com.fenvazo.canon.domain.CatalogWork

/** 目录行转领域对象；逗号分隔的分类与卷列表解析为整数，无法解析的项略过。 */
fun CatalogWorkEntity.toDomain(): CatalogWork = CatalogWork(
    id,
    title,
    alias,
    byline,
    cats.split(',').mapNotNull { it.toIntOrNull() },
    juans,
    chars,
    hosted,
    packBytes,
    packSha256,
    simplified,
    pinyin,
    ord,
    js?.split(",")?.mapNotNull { it.toIntOrNull() },
)
