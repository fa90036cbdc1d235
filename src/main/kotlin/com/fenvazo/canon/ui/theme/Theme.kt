/*
 * Defines three fixed colour palettes and a serif, Traditional Chinese type scale, and wraps
 * Compose content in a theme built from them. colorsFor turns the chosen ThemeMode, plus the
 * system dark setting for AUTO, into one palette. CanonTheme maps that palette onto a Material 3
 * colour scheme, publishes the whole palette through LocalCanon and sets the system bar icon
 * appearance. Code outside CanonTheme that reads LocalCanon gets DayColors.
 */
package com.fenvazo.canon.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.fenvazo.canon.domain.ThemeMode

/** 日间色板 */
val DayColors = CanonColors(
    Color(0xFFEEE8D8),
    Color(0xFFF6F1E4),
    Color(0xFFFFFDF8),
    Color(0xFF1D2823),
    Color(0xFF667068),
    Color(0xFF8E3025),
    Color(0xFFFFFAF0),
    Color(0xFF9D6B20),
    Color(0x2E1D2823),
    Color(0x1A1D2823),
    Color(0xFFF3E2BD),
    false,
)

/** 米黄（护眼）色板 */
val SepiaColors = CanonColors(
    Color(0xFFE4D6B4),
    Color(0xFFEBDFC2),
    Color(0xFFF2E8D0),
    Color(0xFF3A2E20),
    Color(0xFF6E5F49),
    Color(0xFF8A3A22),
    Color(0xFFFFF6E6),
    Color(0xFF8C5E1A),
    Color(0x333A2E20),
    Color(0x1F3A2E20),
    Color(0xFFE9D19C),
    false,
)

/** 夜间色板 */
val NightColors = CanonColors(
    Color(0xFF141819),
    Color(0xFF1B2021),
    Color(0xFF222829),
    Color(0xFFD5CFC1),
    Color(0xFF8E978F),
    Color(0xFFD27A68),
    Color(0xFF1A1110),
    Color(0xFFC9A15A),
    Color(0x33D5CFC1),
    Color(0x1AD5CFC1),
    Color(0xFF4A3D22),
    true,
)

/** 读取当前主题色板的入口 */
val LocalCanon = staticCompositionLocalOf { DayColors }

/**
 * Every text style carries this locale, so where a font holds several regional forms of the same
 * Han character, the Traditional Chinese (Taiwan) form is chosen.
 */
val ZhHant = LocaleList("zh-Hant-TW")

/**
 * This is the platform's generic serif family, so the actual typeface depends on the device's
 * fonts.
 */
val Serif = FontFamily.Serif

/** 主题解析：「跟随系统」模式下按系统暗/亮决定用 day 还是 night。 */
fun colorsFor(mode: ThemeMode, systemDark: Boolean): CanonColors = when (mode) {
    // Only AUTO looks at systemDark: with the system in dark mode it gives NightColors, otherwise
    // DayColors. SEPIA is reached only by choosing it explicitly.
    ThemeMode.AUTO -> if (systemDark) NightColors else DayColors
    ThemeMode.DAY -> DayColors
    ThemeMode.NIGHT -> NightColors
    ThemeMode.SEPIA -> SepiaColors
}

/** 中文衬线 + 繁体。 */
private fun base(
    size: Int,
    lineHeight: Int,
    weight: FontWeight = FontWeight.Normal,
    letterSpacing: Float = 0f,
) = TextStyle(
    fontFamily = Serif,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    fontWeight = weight,
    letterSpacing = letterSpacing.sp,
    localeList = ZhHant,
)

/**
 * All listed roles come from base, so they share the serif family and zh-Hant locale. Tracking
 * shrinks with size: displayLarge is 52sp with 4sp spacing, while titleMedium at 17sp has none.
 * Roles not passed here keep the Material 3 defaults.
 */
private val CanonTypography = Typography(
    displayLarge = base(52, 62, FontWeight.Medium, 4f),
    displayMedium = base(40, 50, FontWeight.Medium, 3f),
    headlineLarge = base(30, 40, FontWeight.Medium, 1.5f),
    headlineMedium = base(26, 34, FontWeight.Medium, 1f),
    headlineSmall = base(22, 30, FontWeight.Medium, 1f),
    titleLarge = base(20, 28, FontWeight.Medium, 0.5f),
    titleMedium = base(17, 24, FontWeight.Medium),
    titleSmall = base(15, 22, FontWeight.Medium),
    bodyLarge = base(17, 28),
    bodyMedium = base(15, 24),
    bodySmall = base(13, 20),
    labelLarge = base(15, 20, FontWeight.Medium, 1f),
    labelMedium = base(13, 18, FontWeight.Normal, 0.5f),
    labelSmall = base(11, 16, FontWeight.Normal, 1.5f),
)

/**
 * 主题 token 经 [LocalCanon] 下发整套自定义角色色，随主题切换重组。
 * M3 的 ColorScheme 中部分角色映射到自定义色板，其余保留 M3 默认值；
 * 同时按色板明暗设置状态栏与导航栏图标的明暗。
 */
@Composable
fun CanonTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // When the system dark setting changes, this value changes and recomposition re-resolves the
    // palette, which matters for AUTO.
    val systemDark = isSystemInDarkTheme()
    val c = colorsFor(mode, systemDark)

    // Both branches map the same roles, except surfaceContainerLowest, which is paper when dark
    // and sheet when light. The branch also decides which Material defaults fill the unmapped
    // roles, such as error and tertiary.
    val colorScheme = if (c.dark) darkColorScheme(
        primary = c.red,
        onPrimary = c.onRed,
        primaryContainer = c.red,
        onPrimaryContainer = c.onRed,
        secondary = c.gold,
        secondaryContainer = c.mark,
        onSecondaryContainer = c.ink,

        background = c.paper,
        onBackground = c.ink,
        surface = c.paper,
        onSurface = c.ink,
        surfaceVariant = c.paperSoft,
        onSurfaceVariant = c.muted,

        outline = c.line,
        outlineVariant = c.lineSoft,

        surfaceContainer = c.paperSoft,
        surfaceContainerHigh = c.sheet,
        surfaceContainerHighest = c.sheet,
        surfaceContainerLow = c.paperSoft,
        surfaceContainerLowest = c.paper,
    ) else lightColorScheme(
        primary = c.red,
        onPrimary = c.onRed,
        primaryContainer = c.red,
        onPrimaryContainer = c.onRed,
        secondary = c.gold,
        secondaryContainer = c.mark,
        onSecondaryContainer = c.ink,

        background = c.paper,
        onBackground = c.ink,
        surface = c.paper,
        onSurface = c.ink,
        surfaceVariant = c.paperSoft,
        onSurfaceVariant = c.muted,

        outline = c.line,
        outlineVariant = c.lineSoft,

        surfaceContainer = c.paperSoft,
        surfaceContainerHigh = c.sheet,
        surfaceContainerHighest = c.sheet,
        surfaceContainerLow = c.paperSoft,
        surfaceContainerLowest = c.sheet,
    )

    val view = LocalView.current
    // In an editor preview the view has no real Activity window, so the system bar step is
    // skipped.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar icons follow every palette
        // switch without running during composition itself.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                val controller = WindowCompat.getInsetsController(window, view)
                // True asks for dark icons suited to a light bar, so a dark palette sets false to
                // get light icons.
                controller.isAppearanceLightStatusBars = !c.dark
                controller.isAppearanceLightNavigationBars = !c.dark
            }
        }
    }

    // LocalCanon is a static local, so providing a new palette recomposes the whole content
    // subtree rather than only the places that read it.
    CompositionLocalProvider(LocalCanon provides c) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = CanonTypography,
            content = content,
        )
    }
}
