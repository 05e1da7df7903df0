package com.zenmerex.app.ui.theme

/**
 * The combined set of themes to offer in the picker and in the apply sheet:
 * the plain "Стандартная" theme (no overrides at all, just the base
 * light/dark appearance) followed by the Telegram-style presets.
 */
object ReadyThemes {
    const val STANDARD = "standard"

    val standard = TelegramThemes.Preset(
        id = STANDARD,
        emoji = "",
        name = "Стандартная",
        choice = ThemeChoice(), // all defaults → pure base light/dark mode
    )

    val all: List<TelegramThemes.Preset> get() = listOf(standard) + TelegramThemes.presets

    fun find(id: String?): TelegramThemes.Preset? =
        when (id) {
            null, STANDARD -> standard
            else -> TelegramThemes.preset(id)
        }

    fun title(p: TelegramThemes.Preset): String =
        if (p.emoji.isEmpty()) p.name else "${p.emoji} ${p.name}"
}
