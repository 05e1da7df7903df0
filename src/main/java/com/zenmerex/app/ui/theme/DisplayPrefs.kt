package com.zenmerex.app.ui.theme

/** Настройки отображения. */
data class DisplayPrefs(
    val expandTools: Boolean = false,
    val diffLineNumbers: Boolean = true,
    val wrapDiffs: Boolean = false,
    val compactTools: Boolean = true,
    val agentBubbles: Boolean = false,
    val quickReaction: String = "❤️",
    val haptics: Boolean = true,
)
