package com.zenmerex.app.phone

import android.content.Context
import android.os.Build
import com.zenmerex.app.core.phone.PhoneLog
import com.zenmerex.app.platform.PlatformInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Персистентный журнал просьб к ассистенту на телефоне. Записи хранятся
 * в SharedPreferences и доступны как живой поток через [live].
 */
class PhoneLogStore(private val context: Context) {
    private val sp get() = context.getSharedPreferences("phone-log", Context.MODE_PRIVATE)

    fun entries(): List<PhoneLog.Entry> = PhoneLog.decode(sp.getString("log", null))

    /**
     * @param id   идентификатор просьбы.
     * @param text что прозвучало/было напечатано.
     * @param at   время записи.
     */
    fun add(id: String, title: String, text: String, at: Long = System.currentTimeMillis()) {
        // Read, add and save happen under one lock, and the list just saved is what gets
        // published.
        synchronized(LOCK) {
            val updated = PhoneLog.add(entries(), id, title, at, text)
                .also { sp.edit().putString("log", PhoneLog.encode(it)).apply() }
            // Подписчики live() видят новую запись сразу.
            flow.value = updated
        }
    }

    fun clear() {
        synchronized(LOCK) { sp.edit().remove("log").apply() }
        flow.value = emptyList()
    }

    /** Журнал живьём: перечитывает сохранённое и отдаёт общий на процесс поток. */
    fun live(): StateFlow<List<PhoneLog.Entry>> {
        // Each call reloads the log from storage into the shared flow before returning it, so new
        // subscribers start from what is saved.
        flow.value = entries()
        return flow
    }

    /** Готовый текст для окна «Поделиться» — с заголовком о телефоне и настройках. */
    fun text(): String = PhoneLog.text(entries(), header())

    private fun header(): List<String> {
        val vendor = BackgroundWindows.vendor()
        val probe = RoleProbe.probe(context)
        // If the version cannot be read, the header shows "?" instead of failing.
        val version = runCatching { PlatformInfo.versionName }.getOrDefault("?")
        val assistant = if (PhoneAssistant.isAssistant(context)) "ZenmeRex" else "другое приложение"
        // Three states: null means the phone doesn't report it, otherwise allowed or not.
        val windows = when (val v = BackgroundWindows.allowed(context)) {
            null -> "телефон не сообщает"
            else -> if (v) "разрешено" else "нет"
        }
        // Null means the check was never run, which is different from a failed check.
        val check = when (probe) {
            true -> "прошла"; false -> "не прошла"; null -> "не было"
        }
        val start = if (BackgroundWindows.requestsOk(context)) "сразу" else "карточкой"
        val dismiss = when (RoleProbe.dismissWorks(context)) {
            true -> "работает"; false -> "не снимает — открываем «Часы»"; null -> "не пробовали"
        }
        val calendar = PhoneIntents.chosenCalendar(context).let { c ->
            when { c == null -> "не выбран"
                // -1 means "ask each time"; any other value is shown as "№" followed by the
                // calendar id, e.g. "№3".
                c == -1L -> "спрашивать"
                else -> "№$c" } }
        return listOf(
            "ZenmeRex $version — журнал просьб ассистента",
            "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} " +
                "(API ${Build.VERSION.SDK_INT}) · ${Build.DISPLAY}",
            "цифровой ассистент: " + assistant + " · окна из фона: " + windows +
                ", проверка: " + check + " (" + vendor + ") → " + start,
            "отмена будильника «Часами»: " + dismiss + " · календарь для событий: " + calendar +
                " · " + PhoneScreen.of(context).words,
        )
    }

    companion object {
        // Чтение, правка и запись журнала идут под одним замком, чтобы записи не терялись.
        private val LOCK = Any()

        // Один на процесс, а не на экземпляр: все экземпляры видят один и тот же журнал.
        private val flow = MutableStateFlow<List<PhoneLog.Entry>>(emptyList())
    }
}
