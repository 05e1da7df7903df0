/*
 * Keeps a yes/no consent for each data channel. Each Channel carries the consent question, its
 * explanation text and an id that serves as the storage key.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.AppPrefs

// Согласия на отправку данных ассистенту по каналам (Siri, снимок экрана);
// хранятся в AppPrefs по id канала.
object AssistantConsent {
    enum class Channel(val id: String, val title: String, val words: String) {
        Siri(
            "siri",
            "Писать ассистенту через Siri?",
            "То, что вы скажете Siri для ассистента, уйдёт в его чат — на компьютер, " +
                "где он работает, и в сервис ИИ, на котором он думает (Claude или Codex), " +
                "как обычное сообщение. Речь распознаёт Siri.\n\n" +
                "Разрешение можно забрать в настройках, «Siri и Команды».",
        ),
        Screen(
            "screen",
            "Показывать ассистенту снимки экрана?",
            "Снимок того, что сейчас на экране, уйдёт в чат ассистента — на компьютер, " +
                "где он работает, и в сервис ИИ, на котором он думает (Claude или Codex). " +
                "На снимке будет всё, что видно на экране: сообщения, имена, номера.\n\n" +
                "Снимок делается, только когда вы сами нажмёте кнопку или попросите Siri. " +
                "Разрешение можно забрать в настройках, «Siri и Команды».",
        );
    }

    /**
     * An unknown id gives null rather than an error.
     */
    fun of(id: String): Channel? = Channel.entries.firstOrNull { it.id == id }

    /**
     * given and set both pass channel.id to AppPrefs, so changing an id makes both look up a
     * different stored answer.
     */
    fun given(prefs: AppPrefs, channel: Channel): Boolean = prefs.assistantConsent(channel.id)

    fun set(prefs: AppPrefs, channel: Channel, on: Boolean) {
        prefs.setAssistantConsent(channel.id, on)
    }
}
