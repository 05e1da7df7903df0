package com.zenmerex.app.core.update

import com.zenmerex.app.core.assistants.AssistantPreview
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Доступные обновления для всего интерфейса: настройки сообщают о том, что видят,
 * через [set], а показ читает [items] и [later].
 *
 * Состояние — процессный [object], чтобы жить, пока жив UI, а не один экран.
 */
object UpdateNotices {

    data class Item(
        /** Стабильный ключ: по нему позицию замещает свежее состояние, и отсюда «Позже». */
        val key: String,
        val title: String,
        val version: String,
        /** Что нового в версии. */
        val notes: String? = null,
        /** Что происходит прямо сейчас. */
        val status: String? = null,
        val update: (() -> Unit)? = null,
        /** Скачано ли уже. */
        val downloaded: Boolean = true,
        /** Ручная загрузка, отдельно от [update]. */
        val download: (() -> Unit)? = null,
        /** Процент скачивания, если известен. */
        val progress: Int? = null,
        /** Качается, но проценты ещё неизвестны. */
        val waiting: Boolean = false,
        val openLog: (() -> Unit)? = null,
        /** Ставит обновление сразу; при занятости [busy] [press] сначала спрашивает. */
        val updateNow: (() -> Unit)? = null,
        /** Занят ли сейчас: тогда [press] зовёт `ask`, а не ставит сразу. */
        val busy: (() -> Boolean)? = null,
        /** Предлагать [updateNow] с ярлыком [hurryLabel], даже когда [update] нет. */
        val hurry: Boolean = false,
        /** Кнопка «Повторить» вместо «Обновить». */
        val retry: Boolean = false,
        /** Кнопка «Попробовать ещё раз»; важнее [retry]. */
        val tryAgain: Boolean = false,
        val whose: (() -> List<String>)? = null,
        /** Ярлык немедленного применения. */
        val hurryLabel: String = INTERRUPT,
    ) {
        /**
         * Including the version means putOff hides only this version: "app:2.1" stays hidden, but
         * version 2.2 gives a new key and shows again.
         */
        val laterKey: String get() = "$key:$version"

        /** Ключ [APP] — само приложение. */
        val app: Boolean get() = key == APP

        /** Нечего нажимать: нет ни [update], ни [download]. */
        val going: Boolean get() = update == null && download == null

        val button: String? get() = when {
            update != null -> when {
                tryAgain -> "Попробовать ещё раз"
                retry -> "Повторить"
                else -> "Обновить"
            }
            // Без [update] кнопка есть, только если можно поставить сразу.
            hurry && updateNow != null -> hurryLabel
            else -> null
        }
    }

    /** Порядок показа; ключи не из списка идут в конец. */
    private val order = listOf(APP, NODE)

    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items

    private val _later = MutableStateFlow<Set<String>>(emptySet())
    /** `key:version` отложенных — новая версия их снова покажет. */
    val later: StateFlow<Set<String>> = _later

    /** Откладывает переданные предложения до их следующей версии. */
    fun putOff(items: List<Item>) =
        _later.update { keys -> keys + items.map { it.laterKey } }

    /** Предложения, которые не отложены. */
    fun unhidden(items: List<Item>, later: Set<String>): List<Item> =
        items.filterNot { it.laterKey in later }

    fun set(key: String, item: Item?) = _items.update { current ->
        val next = current.filterNot { it.key == key }
            .let { if (item == null) it else it + item.copy(key = key) }
        // Known keys sort by position in order and unknown ones get order.size, so with APP at 0
        // and NODE at 1 any other key is 2; sortedBy is stable, so unknown keys keep their arrival
        // order.
        next.sortedBy { order.indexOf(it.key).let { i -> if (i < 0) order.size else i } }
    }

    /**
     * This also clears postponements, so hidden versions show again.
     */
    fun reset() {
        _items.value = emptyList()
        _later.value = emptySet()
    }

    /**
     * Первые [lines] непустых строк заметок без разметки и без строк с номером версии;
     * null, если ничего не осталось.
     */
    fun headline(notes: String?, lines: Int = 2): String? {
        if (notes == null) return null
        return AssistantPreview.unmark(notes)
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !versionLine(it) }
            .take(lines)
            .joinToString("\n")
            .ifBlank { null }
    }

    const val APP = "app"

    fun press(item: Item, ask: (Item) -> Unit) {
        when {
            // A press with update asks first only when updateNow exists and busy returns true; a
            // missing busy means update runs directly.
            item.update != null -> if (item.updateNow != null && item.busy?.invoke() == true) ask(item) else item.update()
            // Here the check is reversed: updateNow runs only when busy explicitly returns false,
            // so a missing busy also leads to ask.
            item.hurry && item.updateNow != null ->
                if (item.busy?.invoke() == false) item.updateNow() else ask(item)
        }
    }

    /** Заголовок предложения. */
    fun headlineOf(item: Item): String =
        if (item.app) "Доступна новая версия ${item.version}"
        else "${item.title}: доступна версия ${item.version}"

    private val VERSION = Regex("""^v?\d+\.\d+(\.\d+)?""")

    private fun versionLine(line: String): Boolean {
        val match = VERSION.find(line) ?: return false
        // For example, "v1.2.3" and "1.2 (5)" count as version lines, while "1.2rc", "1.2_x" and
        // "1.2 - fixes" do not.
        val tail = line.substring(match.range.last + 1)
        // Строка из одной версии.
        val next = tail.firstOrNull() ?: return true
        // Номер продолжается буквой, цифрой или `_` — это не версия.
        if (next.isLetterOrDigit() || next == '_') return false
        // После версии нет слов.
        return tail.none { it.isLetter() }
    }

    const val NODE = "node"

    const val INTERRUPT = "Прервать и обновить"

    const val SWITCH_NOW = "Обновить сейчас"
}
