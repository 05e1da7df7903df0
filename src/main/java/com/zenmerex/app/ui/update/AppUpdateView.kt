package com.zenmerex.app.ui.update

/**
 * Состояние обновления приложения в том виде, в каком его показывает экран.
 *
 * @param state видимое пользователю имя этапа.
 * @param tone тон отображения этапа.
 * @param busy идёт ли этап сейчас.
 * @param action подпись кнопки действия.
 * @param enabled включена ли кнопка действия.
 * @param act код действия кнопки.
 */
data class AppUpdateView(
    val state: String,
    val tone: Tone,
    val busy: Boolean,
    val action: String,
    val enabled: Boolean,
    val act: Act,
) {
    /**
     * The tone in which the stage name is shown.
     */
    enum class Tone { Quiet, Accent, Danger }

    /**
     * Code of the action button; it goes with action and enabled.
     */
    enum class Act { Check, Press, Download, Note }
}
