/*
 * Defines the Telegram-style look-and-feel data: two dark bases, one light base, a set of accent
 * brand palettes and the ready-made presets that tie them together. Presets never hold palettes
 * directly; each ThemeChoice names its light base, dark base and accent by id string, so every id
 * a preset uses must match a palette declared here. The emoji helper builds nine presets from a
 * shared template, blending pattern-line colours toward white for the day side. Object properties
 * initialise in declaration order, so nightInk must come before brands, and day and night before
 * presets.
 */
package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb

/**
 * Telegram-style themes: the Night and Dark Blue dark bases, the Day light
 * base, one accent per preset, and the ready-made presets built on them.
 */
object TelegramThemes {
    // ── Bases.
    /** Night — near-black greys. */
    val night = DarkPalette(
        id = "tg-night", name = "Ночь",
        ui = longArrayOf(
            0xFF3A3A3EL,
            0xFF303033L,
            0xFF2A2A2DL,
            0xFF262628L,
            0xFF232326L,
            0xFF1F2123L,
            0xFF1C1C1EL,
            0xFF181819L,
            0xFF000000L,
            0xFF0B0B0CL,
        ),
        ink = longArrayOf(
            0xFFFAFAFAL,
            0xFFB8B8BEL,
            0xFF8A8A90L,
            0xFF5E5E64L,
            0xFF3E3E42L,
            0xFF2A2A2DL,
        ),
    )

    /** Dark Blue — slate blue-greys. */
    val darkBlue = DarkPalette(
        id = "tg-darkblue", name = "Тёмно-синяя",
        ui = longArrayOf(0xFF3A4A5CL, 0xFF324152L, 0xFF2B3848L, 0xFF283444L, 0xFF242D39L, 0xFF232E3BL, 0xFF202B37L, 0xFF1D2733L, 0xFF151E27L, 0xFF0F161DL),
        ink = longArrayOf(0xFFFFFFFFL, 0xFFB5C0CBL, 0xFF7D8B99L, 0xFF56636FL, 0xFF3B4652L, 0xFF2C3640L),
    )

    /** Day — the light base. */
    val day = LightPalette(
        "tg-day", "День",
        longArrayOf(0xFFEFEFF4L, 0xFFFFFFFFL, 0xFFF6F6F8L, 0xFFFFFFFFL, 0xFFF4F4F7L, 0xFFE9E9EEL, 0xFFEDEDF1L, 0xFFE1E1E6L, 0xFFD6D6DBL, 0xFFC8C8CEL, 0xFFB9B9C0L),
        longArrayOf(0xFF222222L, 0xFF6D6D72L, 0xFF8E8E93L, 0xFFC2C2C7L),
        0xFFE5E5EAL,
    )

    /**
     * Light bases offered for Telegram themes. Every preset below sets light to day.id, which is
     * the only entry here.
     */
    val lights: List<LightPalette> = listOf(day)

    /**
     * Dark bases offered for Telegram themes. Every preset below uses night.id except Arctic,
     * which pairs Day with darkBlue.id.
     */
    val darks: List<DarkPalette> = listOf(night, darkBlue)

    /** Night-side text ink for every accent, borrowed from the ZenmeRex blue brand. */
    private val nightInk = ThemeCatalog.zenmeRexBrands.first { it.id == "zenmerex-blue" }.onDark

    /**
     * Accent helper: a [light] and a [dark] hue, each used for both the accent
     * and the outgoing-bubble fill; white ink by day, [nightInk] by night.
     */
    private fun accent(id: String, name: String, light: Long, dark: Long) =
        BrandPalette("tg-accent-$id", name, light, dark, light, dark, 0xFFFFFFFFL, nightInk)

    /** Blends [c] toward [toward] by [t], returned as packed ARGB. */
    private fun mix(c: Long, toward: Long, t: Float): Long {
        // Color(Long) reads the low 32 bits as packed ARGB, so the 0xFF…L literals used throughout
        // this file can be passed straight in.
        val a = Color(c)
        // The target colour is decoded the same way. Because both inputs here are opaque, the
        // blended alpha stays 0xFF.
        val b = Color(toward)
        // toArgb gives an Int, and toLong sign-extends it, so any opaque colour would become
        // negative. Masking with 0xFFFFFFFF restores the unsigned form the other literals use. For
        // example, white is Int -1, which becomes Long -1 and, once masked, 0xFFFFFFFFL.
        return lerp(a, b, t).toArgb().toLong() and 0xFFFFFFFFL
    }

    /**
     * Moves a colour 72% of the way toward opaque white. The result is a light tint of the same
     * hue, kept opaque.
     */
    private fun pastel(c: Long) = mix(c, 0xFFFFFFFFL, 0.72f)

    /**
     * Template for the nine emoji presets. Each one pairs Day with Night and points at the accent
     * "tg-accent-$id", so id must also be passed to accent() in brands: "home" resolves to
     * "tg-accent-home". Bubble overrides are (light to dark) pairs. The outgoing fill itself is
     * not overridden, unlike in Классическая. The same out colours serve both sides. The day
     * wallpaper uses pastel versions of the pattern lines at intensity 0.30, while the dark
     * wallpaper uses the raw lines at 0.40. The preset id gets the "tg-" prefix, but the accent id
     * uses the bare id.
     */
    private fun emoji(
        id: String, emoji: String, name: String,
        pattern: String, out: List<Long>, lines: List<Long>,
    ) = Preset(
        id = "tg-$id", emoji = emoji, name = name,
        choice = ThemeChoice(
            light = day.id, dark = night.id,
            accent = "tg-accent-$id",
            bubbles = mapOf(
                TokenKey.BubbleText to (0xFFFFFFFFL to 0xFFFFFFFFL),
                TokenKey.AgentBubble to (0xFFFFFFFFL to 0xFF212123L),
                TokenKey.AgentBubbleText to (0xFF000000L to 0xFFFAFAFAL),
            ),
            // Light side draws the pattern lines in their pastel tints.
            dayWallpaper = ChatLook(
                Wallpaper(Wallpaper.Kind.Pattern, lines.map { pastel(it) }, pattern, intensity = 0.30f),
                out,
            ),
            darkWallpaper = ChatLook(
                Wallpaper(Wallpaper.Kind.Pattern, lines, pattern, intensity = 0.40f),
                out,
            ),
            gradientDirection = GradientDirection.Diagonal,
        ),
    )

    /**
     * Accent palettes, each registered under "tg-accent-<id>". Nine of them back the emoji
     * presets. "blue" serves Классическая, and "sky" serves День и ночь and Arctic. Each light and
     * dark hue fills both the accent and the outgoing bubble. This list must stay after nightInk,
     * because accent() reads that field while this property initialises.
     */
    val brands: List<BrandPalette> = listOf(
        accent("blue", "Синий", 0xFF229AF0L, 0xFF64B5EFL),
        accent("sky", "Голубой", 0xFF3E96E8L, 0xFF64B5EFL),
        accent("home", "Дом", 0xFF2A7FD9L, 0xFF4C9CF0L),
        accent("chick", "Цыплёнок", 0xFF4A8D53L, 0xFF7BC26FL),
        accent("snowman", "Снеговик", 0xFF3E6FB0L, 0xFF6AA6E0L),
        accent("diamond", "Алмаз", 0xFF4E5CB5L, 0xFF7C8CF0L),
        accent("teacher", "Учитель", 0xFF3F8070L, 0xFF5FC0A0L),
        accent("tulip", "Тюльпан", 0xFFB0505FL, 0xFFE07A8AL),
        accent("heart", "Сердце", 0xFF8A5BB8L, 0xFFA887DCL),
        accent("pizza", "Пицца", 0xFFB06A20L, 0xFFE0A040L),
        accent("game", "Игра", 0xFF6A48C0L, 0xFF9A7AF0L),
    )

    /** Telegram presets — emoji + name are the picker label and the apply-sheet header. */
    val presets: List<Preset> = listOf(
        // 1 🏠 Дом
        emoji(
            "home", "🏠", "Дом", "doodles",
            out = listOf(0xFF2F95ECL, 0xFF2280DEL),
            lines = listOf(0xFF4A78C8L, 0xFF6A58C0L),
        ),
        // 2 🐥 Цыплёнок
        emoji(
            "chick", "🐥", "Цыплёнок", "forest",
            out = listOf(0xFF5A9044L, 0xFF4A8D53L),
            lines = listOf(0xFF9AAE4CL, 0xFF5C9A56L),
        ),
        // 3 ⛄ Снеговик
        emoji(
            "snowman", "⛄", "Снеговик", "snowflakes",
            out = listOf(0xFF4B639FL, 0xFF4A8597L),
            lines = listOf(0xFF5C8EC8L, 0xFF6A7AD0L),
        ),
        // 4 💎 Алмаз
        emoji(
            "diamond", "💎", "Алмаз", "mystic",
            out = listOf(0xFF3589A1L, 0xFF5857A3L),
            lines = listOf(0xFF4A9AC0L, 0xFF7A6CD0L),
        ),
        // 5 👨‍🏫 Учитель
        emoji(
            "teacher", "👨‍🏫", "Учитель", "math",
            out = listOf(0xFF437C8BL, 0xFF5A8C69L),
            lines = listOf(0xFF5AA67EL, 0xFF4A8EA8L),
        ),
        // 6 🌷 Тюльпан
        emoji(
            "tulip", "🌷", "Тюльпан", "unicorns",
            out = listOf(0xFFA0517EL, 0xFFBA5A4EL),
            lines = listOf(0xFFD0705EL, 0xFFB06096L),
        ),
        // 7 💜 Сердце
        emoji(
            "heart", "💜", "Сердце", "love",
            out = listOf(0xFFA6586EL, 0xFF7E4F8EL),
            lines = listOf(0xFFC27AA6L, 0xFF8E6CC9L),
        ),
        // 8 🍕 Пицца
        emoji(
            "pizza", "🍕", "Пицца", "food",
            out = listOf(0xFFA5553CL, 0xFFBB8931L),
            lines = listOf(0xFFD09A3EL, 0xFFB5654AL),
        ),
        // 9 🎮 Игра
        emoji(
            "game", "🎮", "Игра", "games",
            out = listOf(0xFFE28035L, 0xFFE27563L, 0xFF794CC1L),
            lines = listOf(0xFF7A5AD8L, 0xFFE07A68L),
        ),

        // 10 ✈️ Классическая — gradient canvas by day, solid dark canvas by night.
        Preset(
            id = "tg-classic", emoji = "✈️", name = "Классическая",
            choice = ThemeChoice(
                light = day.id, dark = night.id,
                accent = "tg-accent-blue",
                bubbles = mapOf(
                    // Outgoing fill overridden by day only.
                    TokenKey.Bubble to (0xFFE6F2FCL to null),
                    TokenKey.BubbleText to (0xFF000000L to 0xFFFAFAFAL),
                    TokenKey.AgentBubble to (0xFFFFFFFFL to 0xFF1F2123L),
                    TokenKey.AgentBubbleText to (0xFF000000L to 0xFFFAFAFAL),
                ),
                dayWallpaper = ChatLook(
                    Wallpaper(Wallpaper.Kind.Gradient, listOf(0xFF5390D1L, 0xFFABC8E0L)),
                    outColors = listOf(0xFFE6F2FCL),
                ),
                darkWallpaper = ChatLook(
                    Wallpaper(Wallpaper.Kind.Color, listOf(0xFF0F0F10L)),
                    outColors = listOf(0xFF366CAFL, 0xFF3B8CB9L),
                ),
                gradientDirection = GradientDirection.Vertical,
            ),
        ),
        // 11 🌗 День и ночь — doodle pattern by day, solid dark canvas by night.
        Preset(
            id = "tg-daynight", emoji = "🌗", name = "День и ночь",
            choice = ThemeChoice(
                light = day.id, dark = night.id,
                accent = "tg-accent-sky",
                bubbles = mapOf(
                    TokenKey.BubbleText to (0xFFFFFFFFL to 0xFFFAFAFAL),
                    TokenKey.AgentBubble to (0xFFFFFFFFL to 0xFF1F2123L),
                    TokenKey.AgentBubbleText to (0xFF000000L to 0xFFFAFAFAL),
                ),
                dayWallpaper = ChatLook(
                    Wallpaper(
                        Wallpaper.Kind.Pattern,
                        listOf(0xFFDBDDBBL, 0xFF6BA587L, 0xFFD5D88DL, 0xFF88B884L),
                        "doodles", intensity = 0.45f,
                    ),
                    outColors = listOf(0xFF2D7ED5L, 0xFF5CB6E0L),
                ),
                darkWallpaper = ChatLook(
                    Wallpaper(Wallpaper.Kind.Color, listOf(0xFF0F0F10L)),
                    outColors = listOf(0xFF366CAFL, 0xFF3B8CB9L),
                ),
                gradientDirection = GradientDirection.Vertical,
            ),
        ),
        // 12 ❄️ Arctic — Day paired with Dark Blue, solid canvases on both sides.
        Preset(
            id = "tg-arctic", emoji = "❄️", name = "Arctic и тёмно-синяя",
            choice = ThemeChoice(
                light = day.id, dark = darkBlue.id,
                accent = "tg-accent-sky",
                bubbles = mapOf(
                    TokenKey.BubbleText to (0xFFFFFFFFL to 0xFFFAFAFAL),
                    TokenKey.AgentBubble to (0xFFFFFFFFL to 0xFF232E3BL),
                    TokenKey.AgentBubbleText to (0xFF000000L to 0xFFFAFAFAL),
                ),
                dayWallpaper = ChatLook(
                    Wallpaper(Wallpaper.Kind.Color, listOf(0xFFD8E4F3L)),
                    outColors = listOf(0xFF3490EBL),
                ),
                darkWallpaper = ChatLook(
                    Wallpaper(Wallpaper.Kind.Color, listOf(0xFF0E1621L)),
                    outColors = listOf(0xFF3E618AL),
                ),
                gradientDirection = GradientDirection.Vertical,
            ),
        ),
    )

    /**
     * Linear search over presets. It returns null for a null id or any id not in the list. The
     * full prefixed id is required, such as "tg-home", not "home". ReadyThemes.find falls through
     * to this for every id other than null and STANDARD.
     */
    fun preset(id: String?): Preset? = presets.find { it.id == id }

    /**
     * A picker entry: a stable id, an emoji that may be empty (ReadyThemes.standard uses ""), a
     * display name, and the ThemeChoice to apply. It is a plain class, not a data class, so two
     * Presets compare equal only if they are the same instance.
     */
    class Preset(
        val id: String,
        val emoji: String,
        val name: String,
        val choice: ThemeChoice,
    )
}
