package com.zenmerex.app.ui.settings

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ThemeMode
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.SliderRow
import com.zenmerex.app.ui.theme.InterfaceScale
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.UI_FONTS

/** Whether the theme shown now is dark: the chosen [ThemeMode], not only the system's. */
@Composable
internal fun shownDark(): Boolean = LocalAppTokens.current?.dark ?: isSystemInDarkTheme()

/** «Тема» of «Внешность»: light, dark, or as the system has it ([AppPrefs.themeMode]). */
@Composable
internal fun ThemeModeGroup(prefs: AppPrefs) {
    LocalPrefsVersion.current
    Group("Тема") {
        for ((mode, title) in listOf(ThemeMode.System to "Как в системе", ThemeMode.Light to "Светлая", ThemeMode.Dark to "Тёмная")) {
            ChoiceRow(title, selected = prefs.themeMode == mode, radio = true, onSelect = { prefs.themeMode = mode })
        }
    }
}

/** «Шрифт и размер»: the interface font ([UI_FONTS]), the text size and the interface scale ([InterfaceScale]). */
@Composable
internal fun FontPage(prefs: AppPrefs) {
    LocalPrefsVersion.current
    Group("Шрифт") {
        for ((id, name) in UI_FONTS) ChoiceRow(name, selected = prefs.uiFont == id, radio = true, onSelect = { prefs.uiFont = id })
    }
    Group("Размер") {
        SliderRow("Размер текста", prefs.textScale, 0.85f..1.3f, ::percent, steps = 8, onCommit = { prefs.textScale = it })
        SliderRow("Масштаб интерфейса", prefs.uiScale, InterfaceScale.MIN..InterfaceScale.MAX, InterfaceScale::label,
            steps = InterfaceScale.STOPS.size - 2, onCommit = { prefs.uiScale = it })
    }
}
