package com.zenmerex.app.core.voice

import com.zenmerex.app.core.sync.SttConfig

/** Куда уйдёт аудио. */
sealed interface SttRoute {
    /** Свой сервер из настроек. */
    data class Server(val config: SttConfig) : SttRoute
    /** Движок на компьютере, который дал чат. */
    data class Machine(val machineId: String, val name: String) : SttRoute
    /** Нигде; [waiting] — «настраиваемся, отправим сами»: движок на
     *  компьютере ещё скачивается. */
    data class Unavailable(
        val message: String,
        /** Кнопка у сообщения. */
        val action: SttAction? = null,
        val waiting: Boolean = false,
    ) : SttRoute
}
