/*
 * Builds the app's colour themes and turns a chosen palette plus a brand accent into AppTokens. A
 * brand id is resolved to a BrandPalette by brand(), and a theme id is resolved to a light or dark
 * palette by light() or dark(). Those two fall back to a ZenmeRex palette generated from the
 * brand. tokens() then maps palette slots and the brand's accent colours onto named tokens.
 * Callers must resolve the brand first, because every ZenmeRex palette and every token set needs
 * one.
 */
package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp

/**
 * zenmeRexBrands is computed once, when the object initializes. brands, lights() and darks() build
 * new lists on every call.
 */
object ThemeCatalog {
    /**
     * darks() hides this id from the picker list, but dark() searches the unfiltered CRM list, so
     * a stored selection of this id still resolves to its palette.
     */
    const val CRM_NIGHT = "dark-app-telegram"
    /**
     * Both generated ZenmeRex palettes carry this id. light() and dark() do not look it up in any
     * list; it reaches those palettes only through their fallback.
     */
    const val ZENMEREX = "zenmerex"

    // Each entry: id suffix, display name, light accent to dark accent.
    val zenmeRexBrands: List<BrandPalette> = listOf(
        Triple("violet", "Фиолетовый", 0xFF635590 to 0xFFB7A8E8),
        Triple("blue", "Синий", 0xFF2F5DB8 to 0xFFA9C3FF),
        Triple("teal", "Бирюзовый", 0xFF00796B to 0xFF7ED6C6),
        Triple("green", "Зелёный", 0xFF3A7D3E to 0xFF9ED79A),
        Triple("orange", "Оранжевый", 0xFFB25E00 to 0xFFFFB77A),
        Triple("rose", "Малиновый", 0xFFB3264E to 0xFFFFB1C2),
        Triple("graphite", "Графит", 0xFF4A4F57 to 0xFFC3C7CF)
    ).map { (id, name, colors) ->
        val (light, dark) = colors
        // Ids become "zenmerex-violet" and so on. Hover colours move 12% of the way toward white.
        // onDark moves 75% toward black, so the pale dark-mode accents get near-black text, while
        // onLight is opaque white for every brand.
        BrandPalette(
            id = "zenmerex-$id",
            name = name,
            light = light,
            dark = dark,
            lightHover = lerp(Color(light), Color.White, 0.12f).argb(),
            darkHover = lerp(Color(dark), Color.White, 0.12f).argb(),
            onLight = 0xFFFFFFFFL,
            onDark = lerp(Color(dark), Color.Black, 0.75f).argb()
        )
    }

    /**
     * Rebuilt on every read; ZenmeRex brands come first.
     */
    val brands: List<BrandPalette>
        get() = zenmeRexBrands + CrmPalettes.brand + TelegramThemes.brands

    /**
     * The arguments are positional, so the order of the two LongArrays and the trailing value must
     * match LightPalette's constructor.
     */
    fun zenmeRexLight(brand: BrandPalette): LightPalette {
        // Neutrals here are tinted from the light accent; zenmeRexDark uses the dark accent.
        val brandColor = Color(brand.light)
        // The neutrals darken down the list and their tint rises from 0.02 to 0.08. White in
        // second place and the first ink entry are left untinted.
        return LightPalette(
            ZENMEREX,
            "ZenmeRex",
            listOf(
                tint(0xFFFBFBFC, brandColor, 0.02f),
                Color.White,
                tint(0xFFF4F4F6, brandColor, 0.04f),
                tint(0xFFEEEEF1, brandColor, 0.05f),
                tint(0xFFE8E8EC, brandColor, 0.06f),
                tint(0xFFE5E5EA, brandColor, 0.06f),
                tint(0xFFE2E2E7, brandColor, 0.06f),
                tint(0xFFDADAE0, brandColor, 0.07f),
                tint(0xFFD2D2D9, brandColor, 0.07f),
                tint(0xFFC9C9D1, brandColor, 0.08f),
                tint(0xFFC0C0C9, brandColor, 0.08f)
            ).map { it.argb() }.toLongArray(),
            listOf(
                Color(0xFF1B1B1F),
                tint(0xFF5F5F6B, brandColor, 0.08f),
                tint(0xFF7F7F8A, brandColor, 0.08f),
                tint(0xFFA9A9B3, brandColor, 0.08f)
            ).map { it.argb() }.toLongArray(),
            tint(0xFFE3E3E8, brandColor, 0.05f).argb()
        )
    }

    fun zenmeRexDark(brand: BrandPalette): DarkPalette {
        // Tinting from the pale dark accent keeps the near-black neutrals from shifting far in
        // hue.
        val brandColor = Color(brand.dark)
        // Unlike the light palette, there is no trailing single value, and the ink list has six
        // entries instead of four. The neutrals go from lighter to darkest as the tint fades from
        // 0.06 to 0.02.
        return DarkPalette(
            ZENMEREX,
            "ZenmeRex",
            listOf(
                tint(0xFF4A4A51, brandColor, 0.06f),
                tint(0xFF404047, brandColor, 0.06f),
                tint(0xFF3A3A40, brandColor, 0.06f),
                tint(0xFF333338, brandColor, 0.06f),
                tint(0xFF2E2E33, brandColor, 0.06f),
                tint(0xFF2A2A2E, brandColor, 0.06f),
                tint(0xFF232326, brandColor, 0.05f),
                tint(0xFF1D1D20, brandColor, 0.04f),
                tint(0xFF161618, brandColor, 0.03f),
                tint(0xFF101012, brandColor, 0.02f)
            ).map { it.argb() }.toLongArray(),
            listOf(
                Color(0xFFE6E5EA),
                tint(0xFFA8A8B4, brandColor, 0.08f),
                tint(0xFF8A8A95, brandColor, 0.08f),
                tint(0xFF5C5C66, brandColor, 0.08f),
                tint(0xFF45454D, brandColor, 0.08f),
                tint(0xFF34343A, brandColor, 0.06f)
            ).map { it.argb() }.toLongArray()
        )
    }

    /**
     * An unknown or stale id falls back to the first ZenmeRex brand, violet, rather than failing.
     */
    fun brand(id: String): BrandPalette = brands.firstOrNull { it.id == id } ?: zenmeRexBrands.first()

    /**
     * The ZenmeRex palette always sits first and is regenerated for the given brand on each call.
     */
    fun lights(brand: BrandPalette): List<LightPalette> = listOf(zenmeRexLight(brand)) + CrmPalettes.light + TelegramThemes.lights

    fun darks(brand: BrandPalette): List<DarkPalette> =
        listOf(zenmeRexDark(brand)) + CrmPalettes.dark.filterNot { it.id == CRM_NIGHT } + TelegramThemes.darks

    /**
     * Same lookup order as dark(): CRM, then Telegram, then the ZenmeRex palette built from
     * brand.
     */
    fun light(id: String, brand: BrandPalette): LightPalette =
        CrmPalettes.light.firstOrNull { it.id == id }
            ?: TelegramThemes.lights.firstOrNull { it.id == id }
            ?: zenmeRexLight(brand)
    /**
     * Any id not found in the CRM or Telegram dark lists yields the ZenmeRex dark palette for the
     * given brand, so unknown ids never fail.
     */
    fun dark(id: String, brand: BrandPalette): DarkPalette =
        CrmPalettes.dark.firstOrNull { it.id == id }
            ?: TelegramThemes.darks.firstOrNull { it.id == id }
            ?: zenmeRexDark(brand)

    /**
     * "Telegram Night" → "Ночь"; "Telegram Day" → "Day"; "Classic Telegram" → "Classic".
     * removePrefix strips only a leading prefix, while replace removes every " Telegram".
     */
    fun title(name: String): String = when (name) {
        "Telegram Night" -> "Ночь"
        else -> name.removePrefix("Telegram ").replace(" Telegram", "")
    }

    /**
     * Text tokens are flattened with compositeOver onto ui(0), the bg, and the border is flattened
     * onto the surface. Any alpha is therefore resolved against the colour each token sits on.
     * Status colours are fixed and do not vary by brand.
     */
    fun tokens(p: LightPalette, b: BrandPalette): AppTokens = AppTokens(
        dark = false,
        bg = p.ui(0),
        surface = p.ui(200),
        surfaceHi = p.ui(300),
        overlay = p.ui(500),
        modal = p.ui(500),
        border = Color(p.stroke).compositeOver(p.ui(200)),
        text = p.ink(100).compositeOver(p.ui(0)),
        textMuted = p.ink(75).compositeOver(p.ui(0)),
        textDim = p.ink(50).compositeOver(p.ui(0)),
        textFaint = p.ink(30).compositeOver(p.ui(0)),
        accent = Color(b.light),
        accentHover = Color(b.lightHover),
        accentOn = Color(b.onLight),
        sidebar = p.ui(300),
        main = p.ui(100),
        card = p.ui(400),
        cardElevated = p.ui(50),
        input = p.ui(100),
        inputRest = p.ui(200),
        success = Color(0xFF2E7D4F),
        warning = Color(0xFF9A6700),
        danger = Color(0xFFC62828),
        info = Color(0xFF096FF4)
    ).derived()

    /**
     * The border here comes from ink(10) rather than the palette's stroke value. Modal, main, card
     * and cardElevated all share ui(1000).
     */
    fun tokens(p: DarkPalette, b: BrandPalette): AppTokens = AppTokens(
        dark = true,
        bg = p.ui(900),
        surface = p.ui(800),
        surfaceHi = p.ui(600),
        overlay = p.ui(400),
        modal = p.ui(1000),
        border = p.ink(10).compositeOver(p.ui(800)),
        text = p.ink(100).compositeOver(p.ui(900)),
        textMuted = p.ink(75).compositeOver(p.ui(900)),
        textDim = p.ink(50).compositeOver(p.ui(900)),
        textFaint = p.ink(30).compositeOver(p.ui(900)),
        accent = Color(b.dark),
        accentHover = Color(b.darkHover),
        accentOn = Color(b.onDark),
        sidebar = p.ui(600),
        main = p.ui(1000),
        card = p.ui(1000),
        cardElevated = p.ui(1000),
        input = p.ui(800),
        inputRest = p.ui(700),
        success = Color(0xFF7FD69A),
        warning = Color(0xFFF2C46D),
        danger = Color(0xFFFF8A80),
        info = Color(0xFF6AB6FB)
    ).derived()
}
