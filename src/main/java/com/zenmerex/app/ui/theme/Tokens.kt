package com.zenmerex.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb

/**
 * Token bundle -> Android value transforms: derived defaults, per-key access and the
 * Material color scheme.
 */

/** Minimum contrast the default own-sent fill must clear against white ink. */
private const val OWN_BUBBLE_CONTRAST = 4.5f

/** Luminance step the Page fill must stay below the group card. */
private const val PAGE_STEP = 0.10f

/** The token bundle provided to the composition; null when none is provided. */
val LocalAppTokens = staticCompositionLocalOf<AppTokens?> { null }

/**
 * Fills the derived tokens from the edited ones. Keys in [own] keep their edited value;
 * every other derived token is recomputed from accent, text and the surfaces.
 */
fun AppTokens.derived(own: Set<TokenKey> = emptySet()): AppTokens = copy(
    bubble = if (TokenKey.Bubble in own) bubble else ownBubbleFill(accent),
    bubbleText = when {
        TokenKey.BubbleText in own -> bubbleText
        // An edited Bubble fill voids the white-ink contrast search, so the ink falls back to the
        // text token unless BubbleText is edited too.
        TokenKey.Bubble in own -> text
        else -> Color.White
    },
    codeText = if (TokenKey.CodeText in own) codeText else text,
    link = if (TokenKey.Link in own) link else accent,
    accentSoft = if (TokenKey.AccentSoft in own) accentSoft
    else accent.copy(alpha = if (dark) 0.28f else 0.18f).compositeOver(bg),
    tonal = if (TokenKey.Tonal in own) tonal
    else accent.copy(alpha = if (dark) 0.26f else 0.16f).compositeOver(card1),
    agentBubble = if (TokenKey.AgentBubble in own) agentBubble else if (dark) card2 else lowest,
    agentBubbleText = if (TokenKey.AgentBubbleText in own) agentBubbleText else text
)

/**
 * Default own-sent fill: the accent shifted toward black in 5% steps until white ink clears
 * [OWN_BUBBLE_CONTRAST]; black if no step does.
 */
internal fun ownBubbleFill(accent: Color): Color {
    val ink = Color(0xFFFFFFFFL)
    // Twenty-one steps from 0% to 100% toward black; i = 0 keeps the accent unchanged when white
    // already clears the ratio.
    for (i in 0..20) {
        // For example, i = 4 mixes the accent 20% toward black.
        val candidate = lerp(accent, Color.Black, i / 20f)
        if (contrast(ink, candidate) >= OWN_BUBBLE_CONTRAST) return candidate
    }
    return Color.Black
}

/**
 * Fill behind a grouped-list card. Dark: card1. Light: the brighter of bg and lowest.
 */
val AppTokens.groupCard: Color
    get() = when {
        dark -> card1
        // Light mode takes whichever of bg and lowest is brighter, so cards stand above the page.
        bg.luminance() > lowest.luminance() -> bg
        else -> lowest
    }

/**
 * Fill of empty page regions behind scroll content and FABs. Dark: the lowest surface.
 * Light: the first of low, card1, card2 that sits at least [PAGE_STEP] below [groupCard] in
 * luminance, else card3.
 */
val AppTokens.page: Color
    get() {
        // Dark pages ignore groupCard and PAGE_STEP entirely.
        if (dark) return lowest
        val target = groupCard
        val lum = target.luminance()
        val step = listOf(low, card1, card2)
            .firstOrNull { lum - it.luminance() >= PAGE_STEP }
        return step ?: card3
    }

/** Resolve the edited color for [key]. */
operator fun AppTokens.get(key: TokenKey): Color = when (key) {
    TokenKey.Bg -> bg
    // The Panel key reads and writes the low field.
    TokenKey.Panel -> low
    TokenKey.Card1 -> card1
    TokenKey.Card2 -> card2
    TokenKey.Card3 -> card3
    TokenKey.Field -> field
    TokenKey.Bubble -> bubble
    TokenKey.BubbleText -> bubbleText
    TokenKey.Code -> code
    TokenKey.CodeText -> codeText
    TokenKey.Link -> link
    TokenKey.AgentBubble -> agentBubble
    TokenKey.AgentBubbleText -> agentBubbleText
    TokenKey.Border -> border
    TokenKey.Rail -> rail
    TokenKey.Text -> text
    TokenKey.Text75 -> text75
    TokenKey.Text50 -> text50
    TokenKey.Text30 -> text30
    TokenKey.Accent -> accent
    TokenKey.OnAccent -> onAccent
    TokenKey.AccentSoft -> accentSoft
    TokenKey.Tonal -> tonal
    TokenKey.Success -> success
    TokenKey.Warning -> warning
    TokenKey.Danger -> danger
    TokenKey.Info -> info
}

/** Copy with [key] set to [c]. Accent also updates accentHover; Card1 also updates container. */
fun AppTokens.with(key: TokenKey, c: Color): AppTokens = when (key) {
    TokenKey.Bg -> copy(bg = c)
    TokenKey.Panel -> copy(low = c)
    // container follows card1 and feeds surfaceContainer in the Material scheme.
    TokenKey.Card1 -> copy(card1 = c, container = c)
    TokenKey.Card2 -> copy(card2 = c)
    TokenKey.Card3 -> copy(card3 = c)
    TokenKey.Field -> copy(field = c)
    TokenKey.Bubble -> copy(bubble = c)
    TokenKey.BubbleText -> copy(bubbleText = c)
    TokenKey.Code -> copy(code = c)
    TokenKey.CodeText -> copy(codeText = c)
    TokenKey.Link -> copy(link = c)
    TokenKey.AgentBubble -> copy(agentBubble = c)
    TokenKey.AgentBubbleText -> copy(agentBubbleText = c)
    TokenKey.Border -> copy(border = c)
    TokenKey.Rail -> copy(rail = c)
    TokenKey.Text -> copy(text = c)
    TokenKey.Text75 -> copy(text75 = c)
    TokenKey.Text50 -> copy(text50 = c)
    TokenKey.Text30 -> copy(text30 = c)
    // accentHover follows every accent edit and is exposed as inversePrimary.
    TokenKey.Accent -> copy(accentHover = c, accent = c)
    TokenKey.OnAccent -> copy(onAccent = c)
    TokenKey.AccentSoft -> copy(accentSoft = c)
    TokenKey.Tonal -> copy(tonal = c)
    TokenKey.Success -> copy(success = c)
    TokenKey.Warning -> copy(warning = c)
    TokenKey.Danger -> copy(danger = c)
    TokenKey.Info -> copy(info = c)
}

/** Ink with sufficient contrast on [fill] (bg-or-text family). */
fun AppTokens.inkOn(fill: Color): Color {
    val onText = contrast(text, fill)
    val onBg = contrast(bg, fill)
    // On a tie the text token wins over bg.
    return if (onText >= onBg) text else bg
}

/** Contrast ratio of two colors, lighter over darker. */
fun contrast(a: Color, b: Color): Float {
    // The 0.05 offset follows the WCAG contrast formula, so results range from 1 (same luminance)
    // to 21 (white on black: 1.05 / 0.05).
    val la = a.luminance() + 0.05f
    val lb = b.luminance() + 0.05f
    return if (la > lb) la / lb else lb / la
}

/** Lerp of the ARGB color [base] toward [accent] by [f]. */
internal fun tint(base: Long, accent: Color, f: Float) = lerp(Color(base), accent, f)

/** The color as unsigned 32-bit ARGB. */
internal fun Color.argb(): Long = toArgb().toLong() and 0xFFFFFFFFL

/**
 * Token bundle -> Material [ColorScheme]. Roles the editor does not expose are derived from
 * the tokens.
 */
fun AppTokens.toColorScheme(): ColorScheme {
    // The secondary fill is text75 mixed 30% toward the accent, with ink picked by contrast.
    val shapeFill = lerp(text75, accent, 0.30f)
    val shapeInk = inkOn(shapeFill)
    // The two branches differ in the container alphas (0.22 dark, 0.14 light) and in surfaceBright
    // and surfaceDim, which swap between lowest and card3.
    return if (dark) darkColorScheme(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = accentSoft,
        onPrimaryContainer = text,
        inversePrimary = accentHover,

        secondary = shapeFill,
        onSecondary = shapeInk,
        secondaryContainer = tonal,
        onSecondaryContainer = text,

        tertiary = info,
        onTertiary = inkOn(info),
        tertiaryContainer = info.copy(alpha = 0.22f).compositeOver(bg),
        onTertiaryContainer = text,

        background = page,
        onBackground = text,
        surface = page,
        onSurface = text,
        surfaceVariant = card2,
        onSurfaceVariant = text75,
        surfaceTint = accent,
        inverseSurface = text,
        inverseOnSurface = bg,

        error = danger,
        onError = errorInk(Color.Black),
        errorContainer = danger.copy(alpha = 0.22f).compositeOver(bg),
        onErrorContainer = text,

        outline = text30,
        outlineVariant = border,
        surfaceBright = card3,
        surfaceDim = lowest,
        surfaceContainer = container,
        surfaceContainerHigh = card2,
        surfaceContainerHighest = card3,
        surfaceContainerLow = low,
        surfaceContainerLowest = lowest
    ) else lightColorScheme(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = accentSoft,
        onPrimaryContainer = text,
        inversePrimary = accentHover,

        secondary = shapeFill,
        onSecondary = shapeInk,
        secondaryContainer = tonal,
        onSecondaryContainer = text,

        tertiary = info,
        onTertiary = inkOn(info),
        tertiaryContainer = info.copy(alpha = 0.14f).compositeOver(bg),
        onTertiaryContainer = text,

        background = page,
        onBackground = text,
        surface = page,
        onSurface = text,
        surfaceVariant = card2,
        onSurfaceVariant = text75,
        surfaceTint = accent,
        inverseSurface = text,
        inverseOnSurface = bg,

        error = danger,
        onError = errorInk(Color.White),
        errorContainer = danger.copy(alpha = 0.14f).compositeOver(bg),
        onErrorContainer = text,

        outline = text30,
        outlineVariant = border,
        surfaceBright = lowest,
        surfaceDim = card3,
        surfaceContainer = container,
        surfaceContainerHigh = card2,
        surfaceContainerHighest = card3,
        surfaceContainerLow = low,
        surfaceContainerLowest = lowest
    )
}

/**
 * Ink on [danger]: [usual] whenever it clears [OWN_BUBBLE_CONTRAST] on it, else the
 * contrast-resolved token ink.
 */
private fun AppTokens.errorInk(usual: Color): Color =
    if (contrast(usual, danger) >= OWN_BUBBLE_CONTRAST) usual else inkOn(danger)

/** Ink on the primary color: onPrimary, or the resolved ink when that contrasts more. */
@Composable
internal fun countInk(): Color {
    val s = MaterialTheme.colorScheme
    val surface = s.primary
    val preferred = s.onPrimary
    // This is the composable inkOn. It uses the provided tokens, or a luminance cut at 0.45 when
    // none are provided.
    val resolved = inkOn(surface)
    // On a tie onPrimary is kept, so the resolved ink is used only when it contrasts strictly
    // more.
    return if (contrast(preferred, surface) >= contrast(resolved, surface)) {
        preferred
    } else {
        resolved
    }
}

/** Ink on [fill] from the provided tokens, or black/white by luminance when none are provided. */
@Composable
internal fun inkOn(fill: Color): Color =
    LocalAppTokens.current?.inkOn(fill) ?: if (fill.luminance() > 0.45f) Color.Black else Color.White
