package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.people.People
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement

// Сводки-уведомления от бота в ленте: разбор сообщения в [Notice], отбор ещё
// не отработанных сводок ([pending]) и подгрузка непрочитанного до маркера
// прочтения ([unread]).
object GroupNotices {
    // Сводка о недоступности ассистента.
    const val UNAVAILABLE = "unavailable"

    // Запрос согласия — такая сводка не гасится маркером [RESOLVED] своей группы.
    const val CONSENT = "consent"

    // Маркер «группа отработана»: сводки группы с seq не выше него больше не показываются.
    const val RESOLVED = "resolved"

    /**
     * Сводка-уведомление, разобранная из сообщения ленты.
     */
    data class Notice(
        val seq: Long,
        val localId: String?,
        val text: String,
        val at: Long,
        val kind: String,
        val group: String?,
        val title: String?,
        val fix: Fix?,
        val provider: String?,
    ) {
        // сводка с запросом согласия
        val asks get() = kind == CONSENT
    }

    /**
     * Действие, которое предлагает сводка; [Fix.key] — значение поля `fix`.
     */
    enum class Fix(val key: String, val label: String) {
        SandboxLogin("sandbox-login", "Войти в песочницу"),
        SandboxUpdate("sandbox-update", "Обновить песочницу"),
        Settings("assistant-settings", "Открыть настройки ассистента"),
        ;

        companion object {
            fun of(key: String?): Fix? = entries.firstOrNull { it.key == key }
        }
    }

    // без поля kind сводка считается информационной
    fun noticeOf(m: People.Message) = m.notice.let { n: JsonElement? ->
        Notice(
            seq = m.seq, localId = m.localId, text = m.text, at = m.at,
            kind = n["kind"].str ?: "info",
            group = n["group"].str,
            title = n["title"].str,
            fix = Fix.of(n["fix"].str),
            provider = n["provider"].str,
                      )
    }

    /**
     * Непрочитанные сводки бота [botId], кроме убранных ([putAway]) и самих
     * маркеров [RESOLVED]. Сводка группы скрывается, если её seq не выше
     * последнего маркера [RESOLVED] этой группы; запросы согласия остаются.
     */
    fun pending(rows: Collection<RawMessage>, myId: String, botId: String, putAway: Set<Long> = emptySet()): List<Notice> {
        val read = People.myReadSeq(rows, myId)
        val notices = People.messages(rows, myId)
            .filter { !it.mine && it.fromId == botId && it.seq > read }
            .map(::noticeOf)
        // последний маркер resolved по каждой группе
        val resolvedAt = notices.filter { it.kind == RESOLVED && it.group != null }
            .groupBy { it.group }
            .mapValues { (_, rs) -> rs.maxOf { it.seq } }
        return notices.filter { n ->
            n.seq !in putAway && n.kind != RESOLVED &&
                (n.group == null || n.kind == CONSENT || n.seq > (resolvedAt[n.group] ?: -1L))
        }
    }

    data class Unread(val rows: List<RawMessage>, val complete: Boolean)

    /**
     * Листает историю страницами назад, пока не дойдёт до маркера прочтения
     * ([People.myReadSeq]) или пока страницы не кончатся. [Unread.complete]=false,
     * если за [pages] страниц маркер так и не достигнут.
     */
    suspend fun unread(
        myId: String,
        pages: Int = 10,
        fetch: suspend (floor: Long?) -> Pair<List<RawMessage>, Boolean>,
    ): Unread {
        val rows = ArrayList<RawMessage>()
        var floor: Long? = null
        repeat(pages) {
            val (page, more) = fetch(floor)
            rows.addAll(page)
            val low = page.minOfOrNull { it.seq } ?: return Unread(rows, true) // пусто → ниже и некуда
            // маркер считается по всем собранным строкам
            val read = People.myReadSeq(rows, myId)
            // more=false — страниц больше нет; иначе стоп, если страница дошла до маркера
            if (!more || (read > 0 && low <= read + 1)) return Unread(rows, true)
            floor = low
        }
        return Unread(rows, false)
    }

    /**
     * Последняя (по seq) сводка из непрерывного начала списка, целиком
     * убранного в [putAway].
     */
    fun readUpTo(waiting: List<Notice>, putAway: Set<Long>): Notice? =
        waiting.sortedBy { it.seq }.takeWhile { it.seq in putAway }.lastOrNull()

    /**
     * Строка от одного из [bots] о недоступности ассистента (kind = [UNAVAILABLE]).
     */
    fun isOutageLine(m: People.Message, bots: Set<String>) =
        !m.mine && m.fromId in bots && m.notice.let { n: JsonElement? -> n["kind"].str } == UNAVAILABLE

    // Убранные сводки (их seq) по ключу.
    val putAwayHere = ConcurrentHashMap<String, Set<Long>>()
}
