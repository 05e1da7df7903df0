package com.zenmerex.app.phone

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager

/**
 * Состояние экрана телефона: включён ли он и заблокирован ли.
 *
 * Блокировка проверяется через `KeyguardManager` отдельно: включённый экран
 * ещё не значит, что человек может им пользоваться.
 */
data class PhoneScreen(val on: Boolean, val locked: Boolean) {
    /**
     * Awake needs both: a screen that is on but locked doesn't count.
     */
    val awake get() = on && !locked

    /** Состояние экрана словами — для журнала. */
    val words get() =
        "экран " + (if (on) "включён" else "выключен") +
            (if (locked) ", заблокирован" else "")

    companion object {
        fun of(context: Context): PhoneScreen {
            val power = context.getSystemService(PowerManager::class.java)
            val keyguard = context.getSystemService(KeyguardManager::class.java)
            return PhoneScreen(
                on = power?.isInteractive != false,
                locked = keyguard?.isKeyguardLocked == true,
            )
        }
    }
}
