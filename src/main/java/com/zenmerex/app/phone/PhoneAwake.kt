package com.zenmerex.app.phone

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.zenmerex.app.core.AppLog

/**
 * Держит телефон разбуженным, пока идут шаги ассистента.
 *
 * Своего `WakeLock` здесь нет: первая просьба запускает [PhoneActionService],
 * а когда отпущена последняя, сервису предлагается остановиться, если он простаивает.
 */
object PhoneAwake {

    private var holds = 0

    /** Кто-то сейчас просит держать телефон разбуженным? */
    val held get() = synchronized(this) { holds > 0 }

    /** Можно вызывать каждый раз, когда нужно «ещё немного». */
    fun hold(context: Context): Boolean {
        // A later hold returns true without starting anything only while a service instance is
        // current; otherwise the service is started again.
        synchronized(this) { if (holds++ > 0 && PhoneActionService.current != null) return true }

        // Запуск сервиса может быть запрещён системой; тогда просто сообщаем об отказе.
        return runCatching {
            ContextCompat.startForegroundService(
                context, Intent(context, PhoneActionService::class.java)
            )
        }.onFailure { AppLog.w("PhoneActions", "could not keep awake", it) }
            .isSuccess
    }

    /** Просьба прошла, больше не нужно. Вызывается и когда она не взялась вовсе. */
    fun release() {
        val done = synchronized(this) {
            // Clamped at zero, so an extra release cannot make the count negative and stop a later
            // hold from starting the service.
            holds = (holds - 1).coerceAtLeast(0)
            holds == 0
        }
        // Runs outside the lock; when no service instance is current, nothing is stopped.
        if (done) PhoneActionService.current?.stopIfIdle()
    }
}
