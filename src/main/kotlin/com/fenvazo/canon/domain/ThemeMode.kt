package com.fenvazo.canon.domain

/** 主題模式 */
enum class ThemeMode(val label: String) { AUTO("跟隨系統"), DAY("日間"), SEPIA("護眼"), NIGHT("夜間") }
