/*
 * Holds the onboarding text and the small rules around it. Page titles and body text depend on
 * whether the app runs on a desktop, and on the Setup page also on whether the real install
 * buttons are live. The Boolean helpers decide when onboarding and its setup step should open, and
 * homeForSetup reduces a saved home choice to one of two values.
 */
package com.zenmerex.app.ui.onboarding

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Тексты и правила онбординга.
 */
object Onboarding {

    /** Страницы обучения. */
    enum class Page { Hello, Inside, Setup }

    const val GUIDE_PACK = "sky"
    const val GUIDE_NAME = "Облачко"

    fun title(page: Page, desktop: Boolean): String = when (page) {
        Page.Hello -> "Привет! Я $GUIDE_NAME"
        Page.Inside -> "Что внутри"
        Page.Setup -> if (desktop) "Подготовим компьютер" else "Подключим компьютер"
    }

    /**
     * Inside gives an empty string, and so does Setup off the desktop; live changes only the
     * desktop Setup text.
     */
    fun text(page: Page, desktop: Boolean, live: Boolean = false): String = when (page) {
        Page.Hello -> "Помогу освоиться. ZenmeRex — ваши помощники на нейросетях, " +
            "они работают на вашем компьютере."
        Page.Inside -> ""
        Page.Setup -> if (desktop && live)
            "Это уже не пример — кнопки настоящие. Отметьте, что поставить, " +
                "и нажмите «Установить выбранное»: всё скачается и поставится на " +
                "компьютере само. Можно закончить позже — этот экран откроется снова."
        else if (desktop)
            "Войдём в аккаунт. Потом вернёмся сюда и настоящими кнопками " +
                "поставим голос, диктовку и агентов."
        else ""
    }

    /** Первый запуск — онбординг не пройден и аккаунта ещё нет. */
    fun firstRun(done: Boolean, hasAccount: Boolean): Boolean = !done && !hasAccount

    /**
     * Pending and ready with flowOpen true gives false, so the setup step does not open a second
     * time.
     */
    fun setupDue(pending: Boolean, ready: Boolean, flowOpen: Boolean): Boolean =
        pending && ready && !flowOpen

    /** Стартовый выбор для настройки: «own» принимается только при уже
     *  существующем контуре, всё остальное сводится к «ours». */
    fun homeForSetup(saved: String, existingContour: Boolean = false): String =
        when {
            saved == HOME_OUR_SERVER -> saved
            // Saved "own" without an existing contour, or any other unknown value, falls through
            // to "ours".
            existingContour && saved == HOME_THIS_COMPUTER -> saved
            else -> HOME_OUR_SERVER
        }

    const val HOME_OUR_SERVER = "ours"
    const val HOME_THIS_COMPUTER = "own"

    val replay = MutableStateFlow(false)
    const val DOWNLOAD_URL = "https://agent.vendor.example/download"
}
