package com.zenmerex.app.core.voice

import com.zenmerex.app.core.auth.ServerMove
import com.zenmerex.app.core.sync.SttConfig

object SttRoutes {

    /** Общий текст, когда компьютера для диктовки нет. */
    const val NO_MACHINE =
        "Выберите компьютер для чата: диктовка работает через ZenmeRex на нём (раздел «Этот компьютер»)."

    /** Пояснение, что голос распознаёт компьютер чата, а не сервер. */
    const val THROUGH_COMPUTER =
        "Голос распознаёт компьютер, на котором работает чат: ZenmeRex на ПК " +
        "(раздел «Этот компьютер»), а не наш сервер. Включается в чате по кнопке микрофона."

    /**
     * Где распознавать. Сначала — компьютер чата, если движок на нём
     * готов; иначе — свой сервер; иначе — сообщение о том, что с движком
     * на компьютере, с подходящим действием.
     */
    fun choose(
        server: SttRoute.Server?,
        machine: Pair<String, String>?,
        status: MachineStt.Status?,
        /** Слова экрана (дефолт — диктовка в чате). */
        words: SttWords = SttWords.Dictation,
    ): SttRoute {
        // Локальная ветка — только при реальной готовности движка.
        if (machine != null && status?.state == MachineStt.State.Ready) {
            // A ready engine on the chat's computer wins even when a server is also configured.
            return SttRoute.Machine(machine.first, machine.second)
        }
        // Any usable server beats every not-ready machine state, so the machine's status message
        // is never shown in that case.
        if (server != null) return server
        // A machine whose status is still unknown falls through to the no-machine text below.
        if (machine != null && status != null) {
            val action = when (status.state) {
                MachineStt.State.Off ->
                    SttAction("Включить", machine.first)
                MachineStt.State.Failed ->
                    SttAction("Повторить", machine.first)
                MachineStt.State.Downloading -> SttAction("Проверить")
                MachineStt.State.OldNode -> SttAction("Проверить")
                MachineStt.State.Offline -> SttAction("Проверить")
                else -> null
            }
            return SttRoute.Unavailable(
                words.message(status, machine.second),
                action,
                // Ровно одно состояние, из которого готовность придёт
                // сама: «настраиваемся, отправим сами».
                waiting = status.state == MachineStt.State.Downloading,
            )
        }
        return SttRoute.Unavailable(words.noMachine)
    }


    fun isOurs(url: String): Boolean =
        Regex("^(https?://[^/]+)").find(url.trim().lowercase())?.groupValues?.get(1)
            ?.let { ServerMove.same(it, "https://server.example") } == true

    /**
     * Маршрут на сервер из настроек; наш сервер без ключа не подходит.
     */
    fun server(config: SttConfig): SttRoute.Server? =
        (config.takeIf {
            // A blank or missing key is accepted only for hosts other than ours.
            !it.apiKey.isNullOrBlank() || !isOurs(it.baseUrl)
        })?.let(SttRoute::Server)
}
