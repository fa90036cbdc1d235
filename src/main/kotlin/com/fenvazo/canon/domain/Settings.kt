package com.fenvazo.canon.domain

/** 阅读设置。[storageCapMb] 为 0 时不限容量。 */
data class Settings(
    val theme: ThemeMode = ThemeMode.AUTO,
    val fontStep: Int = FontSteps.DEFAULT_INDEX,
    val lineNumbers: Boolean = false,
    val storageCapMb: Int = 2048,
)
