package com.zenmerex.app.phone

import android.service.voice.VoiceInteractionService

import com.zenmerex.app.core.AppLog

/**
 * Сервис голосового ассистента: система поднимает его, пока мы выбраны ассистентом
 * устройства, и сообщает [PhoneAssistant] о приходе и уходе роли.
 *
 * [current] — работающий экземпляр, пока он есть.
 */
class ZenmeRexVoiceService : VoiceInteractionService() {
    override fun onReady() {
        super.onReady()
        current = this
        AppLog.i("PhoneAssistant", "ZenmeRex is the digital assistant")
        PhoneAssistant.ready(this)
    }

    override fun onShutdown() {
        // Cleared only if it still points to this instance, so a newer instance already set isn't
        // dropped.
        if (current === this) current = null
        AppLog.i("PhoneAssistant", "another app is the digital assistant")
        PhoneAssistant.gone(this)
        super.onShutdown()
    }

    override fun onDestroy() {
        // Cleared here as well, so a destroyed service is never left as current.
        if (current === this) current = null
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile so a reader on another thread sees the latest instance or null.
         */
        @Volatile
        var current: ZenmeRexVoiceService? = null
            private set
    }
}
