package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The theme's colour tokens (see [TokenKey] for what each one paints). Derived ones are filled by
 * [derived].
 */
data class AppTokens(
    val dark: Boolean,
    val bg: Color,
    val card1: Color,
    val card2: Color,
    val card3: Color,
    val code: Color,
    val border: Color,
    val text: Color,
    val text75: Color,
    val text50: Color,
    val text30: Color,
    val accent: Color,
    val accentHover: Color,
    val onAccent: Color,
    val bubble: Color,
    val rail: Color,
    val field: Color,
    val lowest: Color,
    val low: Color,
    val container: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val info: Color,
    val bubbleText: Color,
    val codeText: Color,
    val link: Color,
    val accentSoft: Color,
    val tonal: Color,
    val agentBubble: Color,
    val agentBubbleText: Color,
)

/** Tokens from a palette's surface roles; the derived tokens are left for [derived] to fill. */
fun AppTokens(
    dark: Boolean, bg: Color, surface: Color, surfaceHi: Color, overlay: Color, modal: Color, border: Color,
    text: Color, textMuted: Color, textDim: Color, textFaint: Color, accent: Color, accentHover: Color,
    accentOn: Color, sidebar: Color, main: Color, card: Color, cardElevated: Color, input: Color,
    inputRest: Color, success: Color, warning: Color, danger: Color, info: Color,
): AppTokens = AppTokens(
    dark, bg, surface, surfaceHi, overlay, card, border, text, textMuted, textDim, textFaint, accent, accentHover,
    accentOn, accent, main, input, cardElevated, sidebar, surface, success, warning, danger, info, Color.White, text,
    accent, accent, accent, surfaceHi, text,
)
