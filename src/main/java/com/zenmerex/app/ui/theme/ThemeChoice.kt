package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color

/** A complete theme selection. */
data class ThemeChoice(
    val light: String = "zenmerex",
    val dark: String = "zenmerex",
    val brand: String = "zenmerex-violet",
    val font: String = "system",
    val overrides: Map<TokenKey, Pair<Long?, Long?>> = emptyMap(),
    /** Per-mode chat look — independent for light and dark (see [ChatLook]). */
    val lookLight: ChatLook = ChatLook(),
    val lookDark: ChatLook = ChatLook(),
    val direction: GradientDirection = GradientDirection.Horizontal,
    /** Whether dynamic color is enabled. */
    val dynamic: Boolean = false,
    /** A structured style, or null when none is set (see [ThemeStyle]). */
    val style: ThemeStyle? = null,
) {
    /** The chat look for the given mode. */
    fun look(dark: Boolean): ChatLook = if (dark) lookDark else lookLight

    /** A copy with [look] written to the given mode's slot. */
    fun withLook(dark: Boolean, look: ChatLook) = if (dark) copy(lookDark = look) else copy(lookLight = look)

    /**
     * Resolve the full token set for the given mode. Derived tokens are recomputed from whatever was
     * overridden.
     */
    fun tokens(dark: Boolean): AppTokens {
        // The brand palette is looked up once and fed to both palette resolution and token
        // building.
        val brandPalette = ThemeCatalog.brand(brand)
        // `this.dark` is the dark palette name; a bare `dark` here would be the Boolean parameter
        // that shadows it.
        val base = if (dark) ThemeCatalog.tokens(ThemeCatalog.dark(this.dark, brandPalette), brandPalette)
        else ThemeCatalog.tokens(ThemeCatalog.light(light, brandPalette), brandPalette)
        // Only the current mode's overrides apply — each side of an override is independent.
        val modeOverrides = overrides
            .mapNotNull { (key, pair) -> (if (dark) pair.second else pair.first)?.let { key to Color(it) } }
        // Keys come from a Map, so each token is overridden at most once. With no overrides, the
        // fold returns `base` unchanged and `derived` gets an empty set.
        val resolved = modeOverrides
            .fold(base) { acc, (key, c) -> acc.with(key, c) }
        // Recompute everything derivable from the overridden base tokens.
        return resolved.derived(modeOverrides.map { it.first }.toSet())
    }
}

/** The form of [TelegramThemes]' presets: brand [accent], per-mode token overrides and chat looks. */
fun ThemeChoice(
    light: String, dark: String, accent: String, bubbles: Map<TokenKey, Pair<Long?, Long?>>,
    dayWallpaper: ChatLook, darkWallpaper: ChatLook, gradientDirection: GradientDirection,
) = ThemeChoice(light, dark, accent, overrides = bubbles, lookLight = dayWallpaper, lookDark = darkWallpaper, direction = gradientDirection)
