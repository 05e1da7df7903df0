/*
 * Builds the app's Material 3 theme from a light/dark mode, a dynamic-color flag and a
 * ThemeChoice. ZenmeRexTheme decides whether the theme is dark. It then takes either a system
 * dynamic scheme or the choice's own tokens and derives a ColorScheme, extra colors, typography
 * and a chat bubble style from the result. It publishes these through static composition locals
 * before MaterialTheme wraps the content. For a dynamic scheme, tokensFrom maps the scheme's roles
 * onto AppTokens and keeps the status colors fixed. userBubbleInk picks the text color of the
 * user's own bubble.
 */
package com.zenmerex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.ui.emoji.RegisterEmojiFont

/**
 * Тема приложения. Если включён «динамический цвет», оболочки и акцент берём из системной схемы,
 * а статусные цвета остаются фиксированными (см. [tokensFrom]).
 */

const val MonoFeatures = "liga 0, calt 0"

/**
 * This default is used only outside ZenmeRexTheme. Being a static local, a new value recomposes
 * the whole subtree under the provider.
 */
val LocalExtraColors: ProvidableCompositionLocal<ExtraColors> = staticCompositionLocalOf {
    // The fallback passes six colors, while ZenmeRexTheme builds ExtraColors with ten arguments.
    ExtraColors(Color.LightGray, Color.LightGray, Color.Green, Color.Yellow, Color.Red, Color.Gray)
}

/** Шрифты интерфейса: id → подпись в настройках. */
val UI_FONTS = listOf(
    "system" to "Системный",
    "inter" to "Inter",
    "fira" to "Fira Sans",
    "ptsans" to "PT Sans",
)
/**
 * Top-level properties initialize in the order they are written, so MonoFamily already holds its
 * value when MonoStyle below reads it.
 */
val MonoFamily: FontFamily = monoFontFamily()

/** Моно-стиль для кода. */
val MonoStyle = TextStyle(
    fontFamily = MonoFamily,
    fontSize = 13.sp,
    lineHeight = 18.sp,
    fontFeatureSettings = MonoFeatures,
)

/** Настройки вида сообщений; по умолчанию — [DisplayPrefs] без изменений. */
val LocalDisplayPrefs: ProvidableCompositionLocal<DisplayPrefs> = staticCompositionLocalOf { DisplayPrefs() }

/**
 * Типографика на основе стандартной M3 `Typography()`: с поправками веса/кегля для заголовков и основного текста
 * и семейством [family], если оно задано.
 */
fun appTypography(family: FontFamily?): Typography {
    // Every style in the result starts from the default M3 typography.
    val base = Typography()
    // This local extension takes precedence over the standard apply scope function here. With a
    // null family, each style is returned unchanged, so only the size and weight tweaks differ
    // from Typography().
    fun FontFamily?.apply(s: TextStyle) = if (this != null) s.copy(fontFamily = this) else s
    // For example, titleLarge becomes the default style at 21.sp and SemiBold, and then gets the
    // family if one is set.
    return Typography(
        displayLarge = family.apply(base.displayLarge),
        displayMedium = family.apply(base.displayMedium),
        displaySmall = family.apply(base.displaySmall),
        headlineLarge = family.apply(base.headlineLarge),
        headlineMedium = family.apply(base.headlineMedium.copy(fontWeight = FontWeight.SemiBold)),
        headlineSmall = family.apply(base.headlineSmall),
        titleLarge = family.apply(base.titleLarge.copy(fontSize = 21.sp, fontWeight = FontWeight.SemiBold)),
        titleMedium = family.apply(base.titleMedium),
        titleSmall = family.apply(base.titleSmall),
        bodyLarge = family.apply(base.bodyLarge.copy(fontSize = 16.sp, lineHeight = 24.sp)),
        bodyMedium = family.apply(base.bodyMedium),
        bodySmall = family.apply(base.bodySmall),
        labelLarge = family.apply(base.labelLarge),
        labelMedium = family.apply(base.labelMedium),
        labelSmall = family.apply(base.labelSmall),
    )
}

/**
 * Wraps the accent in a ThemeChoice that sets only brand; every other ThemeChoice field keeps its
 * default.
 */
@Composable
fun ZenmeRexTheme(
    mode: ThemeMode,
    dynamic: Boolean,
    accent: Accent = Accent.Violet,
    content: @Composable () -> Unit,
) = ZenmeRexTheme(mode, dynamic, ThemeChoice(brand = accent.brandId), content)

@Composable
fun ZenmeRexTheme(mode: ThemeMode, dynamic: Boolean, choice: ThemeChoice, content: @Composable () -> Unit) {
    // In System mode the value follows the device setting and is read again on each recomposition.
    val dark = when (mode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    // Either flag enables dynamic color. A null from dynamicScheme falls through to the choice's
    // own tokens on the next line.
    val scheme = if (dynamic || choice.dynamic) dynamicScheme(dark) else null
    // The palette is recomputed only when choice, dark or scheme compare unequal, so the equality
    // of ThemeChoice decides when colors rebuild.
    val palette = remember(choice, dark, scheme) { scheme?.let { tokensFrom(it, dark) } ?: choice.tokens(dark) }
    // При системной схеме фон и поверхность берём из токенов.
    val colors = remember(palette, scheme) { scheme?.copy(background = palette.page, surface = palette.page) ?: palette.toColorScheme() }
    // Unlike palette and colors, this object is not remembered and is created on every
    // recomposition. Its seventh color depends only on dark.
    val extra = ExtraColors(
        palette.bubble, palette.code, palette.success, palette.warning, palette.danger, palette.text75,
        Color(if (dark) 0xFFE08A6A else 0xFFB9562F),
        userBubbleInk(choice, dark, palette),
        palette.codeText,
        palette.link,
    )
    // The resolved family is the only key of the typography cache, so changing the font rebuilds
    // appTypography.
    val typeFamily = uiFontFamily(choice.font)
    val typography = remember(typeFamily) { appTypography(typeFamily) }
    SystemBarsEffect(dark)
    // The bubble style is keyed on choice and dark only, so it ignores the dynamic scheme.
    val bubbleStyle = remember(choice, dark) { ChatStyle(choice.look(dark), choice.direction) }
    // These are static locals, so a new value for any of them recomposes the whole subtree under
    // this provider.
    CompositionLocalProvider(
        LocalExtraColors provides extra,
        LocalAppTokens provides palette,
        LocalChatStyle provides bubbleStyle,
    ) {
        // Runs inside the providers, before MaterialTheme, on every recomposition of this block.
        RegisterEmojiFont()
        MaterialTheme(colorScheme = colors, typography = typography, content = content)
    }
}

/** Токены из системной схемы; статусные цвета фиксированы для светлой/тёмной темы. */
fun tokensFrom(s: ColorScheme, dark: Boolean): AppTokens = AppTokens(
    dark,
    s.background,
    s.surfaceContainer,
    s.surfaceContainerHigh,
    s.surfaceContainerHighest,
    if (dark) s.surfaceContainerLowest else s.surfaceContainerHighest,
    s.outlineVariant,
    s.onSurface,
    s.onSurfaceVariant,
    lerp(s.onSurfaceVariant, s.background, 0.3f),
    s.outline,
    s.primary,
    s.primary,
    s.onPrimary,
    ownBubbleFill(s.primary),
    if (dark) s.surfaceContainerLowest else s.surfaceContainerLow,
    if (dark) s.surfaceContainerLowest else s.surfaceContainerHighest,
    s.surfaceContainerLowest,
    s.surfaceContainerLow,
    s.surfaceContainer,
    Color(if (dark) 0xFF7FD69A else 0xFF2E7D4F),
    Color(if (dark) 0xFFF2C46D else 0xFF9A6700),
    Color(if (dark) 0xFFFF8A80 else 0xFFC62828),
    Color(if (dark) 0xFF6AB6FB else 0xFF096FF4),
    Color.White,
    s.onSurface,
    s.primary,
    s.primaryContainer,
    s.secondaryContainer,
    if (dark) s.surfaceContainerHigh else s.surfaceContainerLowest,
    s.onSurface,
)

/**
 * Цвет текста собственного пузыря: явное переопределение [TokenKey.BubbleText], иначе подобранный под заливку
 * пузыря из образа темы, иначе `bubbleText` из токенов.
 */
fun userBubbleInk(choice: ThemeChoice, dark: Boolean, tokens: AppTokens): Color {
    // Each override stores a light value first and a dark value second.
    val override = choice.overrides[TokenKey.BubbleText]?.let { if (dark) it.second else it.first }
    val outColors = choice.look(dark).outColors
    // The override wins first, then an ink derived from the look's fill colors, and finally the
    // token's bubbleText.
    return when {
        override != null -> Color(override)
        // outInk receives the look's fill colors and opaque white, and its numeric result is
        // wrapped in Color.
        outColors.isNotEmpty() -> Color(outInk(outColors, 0xFFFFFFFF))
        else -> tokens.bubbleText
    }
}
