package com.zenmerex.app

/**
 * Отслеживание «ушёл ли пользователь с приложения». Уход отмечаем на onStop ТОЛЬКО если экран ещё
 * включён (значит именно увели в другое окно, а не погасили).
 */
class AwayWatch {
    /**
     * Counts as away until the first resumed() call.
     */
    var away = true
        private set

    /** Активность resumed — мы снова на переднем плане. */
    fun resumed() {
        away = false
    }

    /** Активность остановлена. [screenOn] — включён ли экран на момент колбэка. */
    fun stopped(screenOn: Boolean) {
        // A stop with the screen off leaves the flag as it was.
        if (screenOn) away = true
    }
}
