/*
 * Holds the Russian user-facing texts and the Android-free logic for deleting chat messages into a
 * 30-day trash together with chosen memories, and for restoring or purging them later. Chat items
 * enter through shownOf, which turns User and AgentText items into Shown rows; shownAfter,
 * trashedMessages and sourceSeen build on it. For a delete request, platesAfter and refsOf collect
 * message references for an Ask, selected turns the Ask into a ForgetMemory.Selected, and title,
 * body and sureWords describe it before confirmation. The remaining functions map ForgetMemory
 * trash states (Trashed, ComputerSaid, WholeBack) to sentences, taking the current time as a
 * parameter, which some default to the system clock.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural

/**
 * Забывание в чате — тексты и чистая логика без Android-зависимостей.
 */
object ChatForget {

    // ===== Тексты =====

    const val PURGE_CHECKING = "Уточняю, что удалится: компьютер ассистента ещё сверяет " +
        "корзину с сервером. Как только он закончит, здесь будет точно сказано, сколько " +
        "воспоминаний удалится."

    /**
     * Shown when the removal the user is acting on is no longer in the trash list.
     */
    const val PURGE_GONE = "Этого удаления в корзине уже нет — корзина обновлена"

    /**
     * Shown when the assistant's computer answered but gave no memory count, so permanent deletion
     * waits for a count.
     */
    const val PURGE_NO_COUNT = "Компьютер ассистента не сказал, сколько воспоминаний в " +
        "этом удалении. Удалить навсегда можно будет, когда он скажет точно: проверка " +
        "повторяется сама, а можно нажать «Проверить снова»."

    /** Кнопка удаления навсегда. */
    const val PURGE = "Удалить навсегда"

    /** Сколько выбрано из скольких. */
    fun chosenWords(chosen: Int, of: Int) = "Выбрано $chosen из $of"

    /** Заголовок для отмеченного, но не удалённого воспоминания. */
    const val KEPT_TITLE = "Не удалено — осталось в памяти"

    /**
     * Shown for a removal whose remains are kept only on the assistant's computer while that
     * computer is not answering.
     */
    const val PURGE_LEFT_AWAY = "Это хранится только на компьютере ассистента, а он сейчас " +
        "не отвечает, поэтому не узнать, осталось ли это и сколько здесь воспоминаний. " +
        "Удалить навсегда можно будет, когда он ответит: проверка повторяется сама, а " +
        "можно нажать «Проверить снова»."

    /**
     * Same wording as the offline branch of computerWords, for a trash with no deleted messages.
     */
    const val AWAY_EMPTY = "В корзине нет удалённых сообщений. Компьютер ассистента сейчас " +
        "не отвечает, поэтому не видно, остались ли у него воспоминания из корзины. " +
        "Проверьте ещё раз, когда он будет в сети."

    const val CONFIRM = "В корзину"

    /**
     * One day in milliseconds; leftWords uses it to round the remaining time up to whole days.
     */
    private const val DAY_MS = 86_400_000L

    /**
     * Heading for a removal from an already deleted chat, where the user has to mark what to
     * restore; see disputedWords.
     */
    const val DISPUTED_TITLE = "Отметьте, что вернуть"

    /**
     * Toast after a confirmed delete; the 30 days match the term promised in body and sureWords.
     */
    const val DONE = "Перемещено в корзину на 30 дней"

    /**
     * Shown when the memories of a removal were wiped on the assistant's computer and only
     * messages can come back, as in the Emptied branch of wholeBackWords.
     */
    const val EMPTIED = "Воспоминания этого удаления не сохранились: их стёрла прежняя " +
        "версия программы на компьютере ассистента. Вернуть можно только сообщения."

    /**
     * Explains memories the user marked that were left in place because an identical record exists
     * and it is unclear which one to remove.
     */
    const val KEPT_ABOUT = "Вы отметили эти воспоминания, но они не удалены и в корзину не " +
        "попали: в памяти есть такая же запись, и нельзя точно сказать, какую из них " +
        "убирать. Поэтому не удалено ничего — они в памяти ассистента, как были."

    /**
     * Short form of KEPT_ABOUT for a single list row.
     */
    const val KEPT_LINE = "не удалено · в памяти ассистента"

    /**
     * Warns that records the model stored itself may survive, because only entries clearly tied to
     * this chat are removed.
     */
    const val LIMITS = "На компьютере ассистента могут остаться старые записи этого " +
        "разговора, которые нейросеть сохранила у себя сама: ZenmeRex удаляет там только " +
        "то, что точно относится к этому чату. Если он увидит, что что-то осталось, это " +
        "будет в настройках ассистента: «Контекст» → «Журнал»."

    /**
     * Shown while the memory list is still missing; removal is blocked so nothing unselected
     * leaves memory.
     */
    const val NO_LISTS = "Пока списка воспоминаний нет, убрать нельзя: так из памяти не " +
        "пропадёт ничего, чего вы не выбрали."

    /**
     * Checkbox label for memories that will not come back on their own and must be picked.
     */
    const val PICK_ONE = "Отметить, чтобы вернуть"

    /**
     * Explains PICK_ONE: restoring marked memories goes through RESTORE_PICKED with a confirmation
     * question.
     */
    const val PICK_ONE_ABOUT = "Само это воспоминание не вернётся. Отметьте нужные и нажмите " +
        "«Вернуть отмеченные» в корзине — перед возвратом будет вопрос."

    /**
     * Label of the button that repeats the check whose failure the PURGE_* texts describe.
     */
    const val PURGE_AGAIN = "Проверить снова"

    /**
     * Result text when permanent deletion is refused because the memory count cannot be learned.
     */
    const val PURGE_NOT_KNOWN = "Не удалено: сколько воспоминаний удалится, сейчас не " +
        "узнать — попробуйте, когда компьютер ассистента ответит"

    /**
     * Shown before permanent deletion while the assistant's computer is offline and the count is
     * unknown.
     */
    const val PURGE_NO_COMPUTER = "Компьютер ассистента сейчас не отвечает, поэтому не " +
        "узнать, сколько воспоминаний удалится. Удалить навсегда можно будет, когда он " +
        "ответит: проверка повторяется сама, а можно нажать «Проверить снова»."

    /**
     * Same wording as the Reading branch of computerWords.
     */
    const val READING = "Компьютер ассистента ещё сверяет корзину с сервером — воспоминания " +
        "удалений появятся здесь, как только он закончит."

    /**
     * Button that restores messages and memories of one removal together; restoreAllWords explains
     * what it returns.
     */
    const val RESTORE_ALL = "Вернуть всё удаление"

    /**
     * Button restoring a single memory; restoreOneWords says what stays in the trash afterwards.
     */
    const val RESTORE_ONE = "Вернуть это воспоминание"

    /**
     * Button for marked memories; restorePickedLabel adds the count once something is marked.
     */
    const val RESTORE_PICKED = "Вернуть отмеченные"

    /**
     * Question asked before restoring marked memories; restorePickedWords supplies its body.
     */
    const val RESTORE_PICKED_ASK = "Вернуть отмеченные?"

    /**
     * Description at the top of the trash screen.
     */
    const val TRASH_ABOUT = "Удалённое лежит здесь 30 дней. Нажмите на воспоминание, чтобы " +
        "прочитать его целиком: вернуть можно одно воспоминание или всё удаление. Потом это " +
        "удаляется навсегда."

    /**
     * Shown when the trash has nothing at all.
     */
    const val TRASH_EMPTY = "В корзине пусто"

    /**
     * Shown when a search or filter over the trash finds nothing.
     */
    const val TRASH_NOTHING_FOUND = "В корзине ничего не нашлось"

    // ===== сообщения =====

    /** Сообщение так, как оно показано в чате: ключ, автор, время и текст. */
    data class Shown(val key: String, val author: String, val at: Long, val text: String)

    /**
     * Returns null for every item kind except User and AgentText. A forwarding user is named by
     * name, then title, then a fallback; with no sender the author is the local user.
     */
    fun shownOf(item: ChatItem, assistant: String): Shown? = when (item) {
        // Пустой текст заменяется подписью: пересланное или имена вложений.
        is ChatItem.User -> Shown(
            key = item.key, author = item.from?.let { it.name ?: it.title ?: "Другой чат" } ?: "Вы",
            at = item.createdAt,
            text = item.text.ifBlank {
                // A blank text becomes a caption: forwarded messages take priority over
                // attachments, and with neither the text stays empty.
                when {
                    // Forwarding wins even when attachments exist, so a forward with files shows
                    // only the forward caption.
                    item.forward != null -> "Пересланные сообщения"
                    // Attachment names are joined with commas, e.g. two files a.jpg and b.pdf give
                    // "a.jpg, b.pdf".
                    item.attachments.isNotEmpty() -> item.attachments.joinToString(", ") { it.name }
                    else -> ""
                }
            },
        )
        is ChatItem.AgentText -> Shown(key = item.key, author = assistant, at = item.createdAt, text = item.text)
        else -> null
    }

    /** Всё видимое, что написано после сообщения с номером [seq]. */
    fun shownAfter(items: List<ChatItem>, seq: Long, assistant: String): List<Shown> =
        items.filter {
            // User items with a non-null send state are skipped. A missing seq counts as -1, so
            // unnumbered items never pass for seq ≥ -1; messagesAfter uses the same rule, so its
            // count matches this list's size.
            when (it) {
                is ChatItem.User -> it.state == null && (it.seq ?: -1L) > seq
                is ChatItem.AgentText -> (it.seq ?: -1L) > seq
                else -> false
            }
        }.mapNotNull { shownOf(it, assistant) }

    /** Автор и, если известно, время сообщения. */
    fun byline(m: Shown, now: Long = System.currentTimeMillis()): String =
        if (m.at > 0) "${m.author} · ${MessageTime.label(m.at, now)}" else m.author

    /** «1 сообщение» / «2 сообщения» / «7 сообщений». */
    fun countWords(count: Int) = "$count ${ruPlural(count, "сообщение", "сообщения", "сообщений")}"

    /**
     * Строка о воспоминании: вид, раздел, время, память и оговорка, если записано не только
     * из этих сообщений.
     */
    fun recordLine(r: ForgetMemory.Record, now: Long = System.currentTimeMillis()): String =
        listOfNotNull(
            ForgetMemory.kindWord(r.kind),
            r.where?.let(::whereWords),
            r.at?.let { MessageTime.label(it, now) },
            ForgetMemory.memoryWord(r.memory),
            if (r.alone == false) "не только из этих сообщений" else null,
        ).joinToString(" · ")

    /**
     * Wraps a section name in guillemets; recordLine and trashedLine both use it for the where
     * part.
     */
    fun whereWords(where: String) = "раздел «$where»"

    /** Пояснение над списком воспоминаний на шаге выбора. */
    fun listWords(step: ForgetMemory.Step): String = when (step) {
        // Direct memories came from the selected messages; the text says entries also recorded
        // from elsewhere start unmarked.
        ForgetMemory.Step.Direct ->
            "Это записано в память из этих сообщений. Отмеченное уйдёт в корзину вместе " +
                "с ними, неотмеченное останется. Записанное не только из них не отмечено — " +
                "отметьте, если это тоже нужно убрать."
        // Related memories were found nearby and were not recorded from these messages, so only
        // needed ones should be marked.
        ForgetMemory.Step.Related ->
            "Это память нашла рядом, как «Вспомнилось». Записано не из этих сообщений — " +
                "отметьте только то, что тоже нужно убрать."
        // The Messages step has no memory list, so both listWords and emptyWords return an empty
        // string for it.
        ForgetMemory.Step.Messages -> ""
    }

    /** Текст для пустого списка на шаге. */
    fun emptyWords(step: ForgetMemory.Step): String = when (step) {
        // Empty-list text for Direct: nothing was recorded from these messages.
        ForgetMemory.Step.Direct ->
            "Из этих сообщений в памяти ничего не записано."
        // Empty-list text for Related: no similar memories were found.
        ForgetMemory.Step.Related ->
            "Похожих воспоминаний память не нашла."
        // Empty string, like in listWords, because the Messages step shows no memory list.
        ForgetMemory.Step.Messages -> ""
    }

    /** Итог перед подтверждением: что уйдёт в корзину и что останется. */
    fun sureWords(ask: Ask, totals: ForgetMemory.Totals): String {
        // Builds the first sentence from totals: the message part, then the memory part, joined by
        // a semicolon and ended with a period.
        val toTrash = buildString {
            append("В корзину на 30 дней уйдёт: ")
            // A "delete all after" request whose totals report zero messages is worded as all
            // messages after the chosen one, since the count is not known yet.
            if (ask.after != null && totals.messages == 0) append("все сообщения после выбранного")
            else append("сообщений — ${totals.messages}")
            // Separates the message part from the memory part.
            append("; ")
            // With zero memories only "nothing from memory" is shown, and the direct/related split
            // is left out.
            if (totals.memories == 0) {
                append("из памяти — ничего")
            } else {
                // Example: memories 3, direct 2, related 1 reads as three memories, two from these
                // messages and one related.
                append("воспоминаний — ${totals.memories}")
                // The split comes from totals as given; nothing here checks that direct plus
                // related equals memories.
                append(" (из этих сообщений — ${totals.direct}, связанных — ${totals.related})")
            }
            // Closes the to-trash sentence before the keep sentence is appended.
            append('.')
        }
        // Second sentence, the same for every request: unmarked items stay, and restoring works
        // through the chat menu's trash until the term ends.
        val keep = "Всё, что не отмечено, останется. " +
            "Вернуть можно, пока не вышел срок: меню чата → «Корзина». Потом это удалится навсегда."
        // Joins both sentences with a single space.
        return "$toTrash $keep"
    }

    /** Краткое описание удаления в корзине. */
    fun trashedWords(t: ForgetMemory.Trashed): String {
        // Special states are checked in a fixed order, disputed, then back, then ended, so a
        // removal with several set gets the first matching caption.
        if (t.disputed != null) {
            // Each special caption adds the memory count only when inTrash is known.
            return t.inTrash?.let { "Из удалённого чата: ${memoriesWords(it)}" }
                ?: "Из удалённого чата"
        }
        // back set means the messages came back but some memories did not.
        if (t.back != null) {
            return t.inTrash?.let { "Не вернулось при возврате: ${memoriesWords(it)}" }
                ?: "Не вернулось при возврате"
        }
        // ended set means the messages were deleted permanently while memories were kept.
        if (t.ended != null) {
            return t.inTrash?.let { "Сохранилось после удаления навсегда: ${memoriesWords(it)}" }
                ?: "Сохранилось после удаления навсегда"
        }
        // Plain removal: the caption starts with the message count.
        val sent = countWords(t.messages)
        // null inTrash means the count is unknown, so only messages are named; 0 states that
        // nothing came from memory.
        return when (val n = t.inTrash) {
            // Unknown memory count: only the message part is shown.
            null -> sent
            // Zero memories is stated explicitly, not left out.
            0 -> "$sent, из памяти — ничего"
            else -> "$sent и ${memoriesWords(n)}"
        }
    }

    /**
     * Count with the noun form chosen by ruPlural, used by trash captions and restore texts.
     */
    fun memoriesWords(n: Int) =
        "$n ${ruPlural(n, "воспоминание", "воспоминания", "воспоминаний")}"

    /** Сколько дней осталось до [until], с округлением вверх. */
    fun leftWords(until: Long, now: Long = System.currentTimeMillis()): String {
        // Remaining time in milliseconds; zero or negative means the term has ended.
        val ms = until - now
        // A deadline reached exactly at now counts as expired.
        if (ms <= 0) return "срок вышел"
        // Rounds up: 1 ms left gives 1 day, DAY_MS + 1 ms gives 2 days, exactly 2 × DAY_MS gives 2
        // days.
        val days = ((ms + DAY_MS - 1) / DAY_MS).toInt()
        // Any remainder up to one full day reads as the last day instead of "1 day left".
        return if (days <= 1) "последний день"
        else "осталось $days ${ruPlural(days, "день", "дня", "дней")}"
    }

    // ===== корзина =====

    /** Когда удалено и до какого дня хранится. */
    fun keptWords(t: ForgetMemory.Trashed, now: Long): String =
        "удалено ${MessageTime.dayLabel(t.at, now)} · хранится до ${MessageTime.dayLabel(t.until, now)}"

    /**
     * Long header variant: full message-time label of the removal plus the days left from
     * leftWords.
     */
    fun deletedWords(t: ForgetMemory.Trashed, now: Long): String =
        "Удалено ${MessageTime.label(t.at, now)} · ${leftWords(t.until, now)}"

    /**
     * Like recordLine but for a trashed memory: the date is a day label prefixed with "recorded",
     * and there is no "not only from these messages" note.
     */
    fun trashedLine(m: ForgetMemory.TrashedMemory, now: Long): String =
        listOfNotNull(
            ForgetMemory.kindWord(m.kind),
            m.where?.let(::whereWords),
            m.at?.let { "записано ${MessageTime.dayLabel(it, now)}" },
            ForgetMemory.memoryWord(m.memory),
        ).joinToString(" · ")

    /** Что это по-человечески. Заголовок, когда он есть; иначе — начало самого воспоминания. */
    fun trashedName(m: ForgetMemory.TrashedMemory): String {
        // When the full text was not kept, a fixed placeholder replaces both title and text.
        if (!m.whole) return "Текст не сохранился"
        // A non-blank title wins over the text.
        if (m.title.isNotBlank()) return m.title
        // Collapses every run of whitespace, newlines included, into one space so the name fits on
        // one line.
        val oneLine = m.text.replace(Regex("\\s+"), " ").trim()
        // Longer than 80 characters: cut to 80, drop trailing spaces, add an ellipsis; e.g. 120
        // characters become at most 80 plus "…".
        return if (oneLine.length > 80) oneLine.take(80).trimEnd() + "…" else oneLine
    }

    /** Что вернёт «Вернуть всё удаление». */
    fun restoreAllWords(t: ForgetMemory.Trashed): String = when (val n = t.inTrash) {
        // Unknown memory count: messages go back to the chat and the removal's memories to memory,
        // without a number.
        null -> "Вернётся всё удаление: ${countWords(t.messages)} — в чат, " +
            "его воспоминания — в память ассистента"
        // Zero memories: only messages are mentioned.
        0 -> "Вернутся ${countWords(t.messages)} — в чат"
        else -> "Вернутся ${trashedWords(t)}: сообщения — в чат, воспоминания — в память"
    }

    /** Что останется в корзине после возврата одного воспоминания. */
    fun restoreOneWords(t: ForgetMemory.Trashed, now: Long): String =
        "Остальное из этого удаления останется в корзине " +
            "до ${MessageTime.dayLabel(t.until, now)}, потом удалится навсегда."

    /** Что удалится из корзины навсегда. */
    fun purgeWords(t: ForgetMemory.Trashed): String {
        // Unknown count turns into a sentence saying the assistant's computer is not answering, so
        // the text stays meaningful without a number.
        val mem = t.inTrash?.let { "воспоминаний — $it" }
            ?: "воспоминания этого удаления — сколько их, сейчас не узнать: " +
                "компьютер ассистента не отвечает"
        // left marks a removal whose messages are no longer in the trash; then only memories are
        // purged.
        return when {
            // With back set the messages are already in the chat and stay; otherwise they were
            // deleted earlier.
            t.left -> "Из корзины навсегда удалится: $mem. Вернуть это будет нельзя. " +
                if (t.back != null) "Сообщения этого удаления уже в чате — они останутся."
                else "Сообщений этого удаления уже нет — они удалены раньше."
            else -> "Из корзины навсегда удалится: сообщений — ${t.messages}; $mem. " +
                "Вернуть это будет нельзя. То, что вы уже вернули, останется."
        }
    }

    /** Пояснение к тому, что компьютер ассистента сообщил о корзине; null — пояснять нечего. */
    fun computerWords(said: ForgetMemory.ComputerSaid, onRelay: Boolean = true): String? {
        // Used only for the Nothing state when onRelay is false.
        val away = if (onRelay) "" else
            "В корзине нет удалённых сообщений. Компьютер ассистента сейчас не отвечает, " +
                "поэтому не видно, остались ли у него воспоминания из корзины. " +
                "Проверьте ещё раз, когда он будет в сети."
        // Nothing state on relay: memories cannot be shown, but messages are visible and the whole
        // removal can still be restored.
        val relay = "Компьютер ассистента не отвечает — воспоминания из корзины сейчас не " +
            "показать. Сообщения видны, всё удаление можно вернуть."
        // Shown while the computer is still reconciling the trash with the server.
        val reading = "Компьютер ассистента ещё сверяет корзину с сервером — воспоминания " +
            "удалений появятся здесь, как только он закончит."
        // Records needs no note because full memories are available; Counts asks for an update to
        // read and restore memories one by one.
        return when (said) {
            // Full records are available, so no note is shown.
            ForgetMemory.ComputerSaid.Records -> null
            // Only counts are available: memories cannot be read or restored one by one.
            ForgetMemory.ComputerSaid.Counts -> "Компьютер ассистента пока показывает только " +
                "число воспоминаний — обновите его, чтобы читать их здесь и возвращать по одному."
            // Offline wording depends on onRelay, i.e. whether the relay text or the empty-trash
            // text fits the screen.
            ForgetMemory.ComputerSaid.Nothing -> if (onRelay) relay else away
            // Reading gets the same text whichever onRelay is.
            ForgetMemory.ComputerSaid.Reading -> reading
        }
    }

    /** Почему сейчас не видно, что осталось от удаления. */
    fun unconfirmedWords(said: ForgetMemory.ComputerSaid): String {
        // Reading gets a "still reconciling" text; every other state is treated as the computer
        // not answering.
        if (said == ForgetMemory.ComputerSaid.Reading) {
            return "Это хранится только на компьютере ассистента, а он ещё сверяет корзину " +
                "с сервером — что от этого удаления осталось, станет видно, когда он закончит."
        }
        // Default explanation for every state other than Reading.
        return "Это хранится только на компьютере ассистента, а он сейчас не отвечает — " +
            "что от этого удаления осталось, сейчас не видно. Проверьте ещё раз, когда он " +
            "будет в сети."
    }

    /** Сообщения вернулись в чат, а воспоминания — нет. */
    fun backWords(t: ForgetMemory.Trashed, now: Long): String {
        // A null count is treated as 0, so only an exact count of 1 picks the singular sentence;
        // everything else uses the plural one.
        if ((t.inTrash ?: 0) == 1) {
            return "Сообщения этого удаления уже вернулись в чат, а это воспоминание — нет: " +
                "на своё место в памяти оно не встало. Оно лежит здесь до " +
                "${MessageTime.dayLabel(t.until, now)} — его можно открыть и прочитать, " +
                "попробовать вернуть ещё раз или удалить навсегда."
        }

        // Plural version of the same text, also used when the count is unknown.
        return "Сообщения этого удаления уже вернулись в чат, а эти воспоминания — нет: " +
            "на своё место в памяти они не встали. Они лежат здесь до " +
            "${MessageTime.dayLabel(t.until, now)} — их можно открыть и прочитать, " +
            "попробовать вернуть ещё раз или удалить навсегда."
    }

    /** Сообщения удалены навсегда, а воспоминания компьютер ассистента сохранил. */
    fun endedWords(t: ForgetMemory.Trashed, now: Long): String =
        "Сообщения этого удаления уже удалены навсегда, а воспоминания компьютер " +
            "ассистента сохранил: нельзя было точно сказать, что они из этого удаления. " +
            "Они лежат здесь до ${MessageTime.dayLabel(t.until, now)} — их можно открыть " +
            "и прочитать, вернуть в память или удалить навсегда."

    /** Удаление из уже удалённого чата: вернуть можно только отмеченное. */
    fun disputedWords(t: ForgetMemory.Trashed, now: Long): String =
        "Этого чата уже нет. Перед удалением чата вы вернули эти воспоминания из корзины, " +
            "а потом удалили часть снова — какие именно, точно сказать нельзя. Поэтому сами " +
            "они не вернутся: отметьте те, что нужно вернуть. Остальные лежат здесь до " +
            "${MessageTime.dayLabel(t.until, now)}, потом удалятся навсегда."

    /** Надпись кнопки с числом отмеченных. */
    fun restorePickedLabel(n: Int) =
        if (n == 0) "Вернуть отмеченные" else "Вернуть отмеченные · $n"

    /** Что вернётся после подтверждения и что останется в корзине. */
    fun restorePickedWords(picked: List<ForgetMemory.TrashedMemory>, t: ForgetMemory.Trashed, now: Long): String {
        // Each picked memory is named through trashedName in guillemets and joined with commas.
        val items = picked.joinToString(", ") { "«${trashedName(it)}»" }
        // An unknown total is taken as the number picked, so nothing is reported as left behind.
        val inTrash = t.inTrash ?: picked.size
        // Example: inTrash 5, two picked, kept 3, and the text adds that three stay until the
        // date.
        val kept = inTrash - picked.size
        // Singular verb when the count ends in 1 except 11: 1 and 21 take "вернётся", 11 and 2
        // take "вернутся".
        val verb = if (picked.size % 10 == 1 && picked.size % 100 != 11)
            "вернётся" else "вернутся"
        // Дата закрывает предложение: точка добавляется, только если её ещё нет.
        val date = MessageTime.dayLabel(t.until, now).let { if (it.endsWith(".")) it else "$it." }
        // The kept part is appended only for kept > 0, so with nothing kept the sentence ends
        // after the list of names.
        return "В память ассистента $verb ${memoriesWords(picked.size)}: $items." +
            (if (kept > 0) " Остальные ($kept) останутся в корзине до $date" else "")
    }

    /** Чем кончилось «вернуть всё удаление»; null — вернулось всё. */
    fun wholeBackWords(w: ForgetMemory.WholeBack, now: Long): String? {
        // Whole means everything came back, so there is nothing to explain.
        if (w == ForgetMemory.WholeBack.Whole) return null
        // A refusal carries its own reason text, shown as is.
        if (w is ForgetMemory.WholeBack.Refused) return w.why
        // Partial: messages are back, w.left memories are not, and they stay in the trash until
        // w.until.
        if (w is ForgetMemory.WholeBack.Partial) {
            // Day label of the date the unreturned memories stay in the trash.
            val until = MessageTime.dayLabel(w.until, now)
            // A single leftover memory gets a singular sentence; other counts pick the verb
            // through ruPlural and use plural pronouns.
            val what = if (w.left == 1)
                "не вернулось на своё место в памяти. Ничего не потеряно: до $until оно лежит " +
                    "в корзине — там его можно открыть и попробовать вернуть ещё раз."
            else "${ruPlural(w.left, "не вернулось", "не вернулись", "не вернулись")} на своё " +
                "место в памяти. Ничего не потеряно: до $until они лежат в корзине — там их " +
                "можно открыть и попробовать вернуть ещё раз."
            // Example: left 2 gives a count of two memories followed by the plural explanation.
            return "Сообщения вернулись в чат, но не все воспоминания: ${memoriesWords(w.left)} $what"
        }
        // Pending: the memory restore request was accepted but the assistant's computer has not
        // confirmed it yet.
        if (w == ForgetMemory.WholeBack.Pending) return "Сообщения вернулись в чат. Если с ними " +
            "удалялись воспоминания, запрос на их возврат принят и ждёт подтверждения " +
            "компьютера ассистента — он ещё не закончил. Загляните в корзину чуть позже."
        // NoComputer: the request was accepted but the computer is offline.
        if (w == ForgetMemory.WholeBack.NoComputer) return "Сообщения вернулись в чат. Если с ними " +
            "удалялись воспоминания, запрос на их возврат принят и ждёт подтверждения " +
            "компьютера ассистента — сейчас он не отвечает."
        // Emptied is the only remaining state handled; any other value reaching this point throws
        // NoWhenBranchMatchedException.
        if (w != ForgetMemory.WholeBack.Emptied) throw NoWhenBranchMatchedException()
        // Emptied: memories were wiped on the assistant's computer, so only messages came back.
        return "Сообщения вернулись в чат. Воспоминания этого удаления не вернутся: их стёрла " +
            "прежняя версия программы на компьютере ассистента."
    }

    /** Где сейчас источник воспоминания. */
    sealed interface SourceSeen {
        /**
         * The source chat's title cannot be resolved through titleOf.
         */
        data object NoAccess : SourceSeen
        /**
         * The source is in another chat whose title is known.
         */
        data class OtherChat(val title: String) : SourceSeen
        /**
         * The range belongs to this chat but no message in it is found in the trash or in the
         * chat.
         */
        data object Gone : SourceSeen
        /** сообщения этого чата; inTrash — лежат ли они в корзине, а не в чате */
        data class Here(val messages: List<ForgetMemory.TrashedMessage>, val inTrash: Boolean) : SourceSeen
        /** источник — другое воспоминание; name — его название, если оно есть среди воспоминаний корзины */
        data class Memory(val name: String?) : SourceSeen
    }

    /**
     * Resolves a memory's source for display: a memory source is matched among trashed memories, a
     * line source is looked up in another chat's title or in this chat's trashed and live
     * messages.
     */
    fun sourceSeen(
        src: ForgetMemory.Source,
        chatId: String,
        trashed: List<ForgetMemory.TrashedMessage>,
        live: List<ForgetMemory.TrashedMessage>,
        titleOf: (String) -> String?,
        memories: Map<String, ForgetMemory.TrashedMemory>,
    ): SourceSeen = when (src) {
        is ForgetMemory.Source.Memory -> {
            // Takes the first memory whose id equals the reference, or whose id tail the reference
            // ends with; with several matches map order decides.
            val target = memories.values.firstOrNull {
                // The tail is the part after the first '/' and then after the first ':'; an id
                // "a/b:c" has tail "c", so a ref ending in "c" matches. A missing delimiter leaves
                // the id as it is.
                src.ref == it.id || src.ref.endsWith(it.id.substringAfter('/').substringAfter(':'))
            }
            // name is null when no trashed memory matched.
            SourceSeen.Memory(target?.let(::trashedName))
        }
        is ForgetMemory.Source.Lines -> {
            // A line source from another session shows that chat's title, or NoAccess when titleOf
            // returns null.
            if (src.sessionId != chatId) {
                titleOf(src.sessionId)?.let { SourceSeen.OtherChat(it) } ?: SourceSeen.NoAccess
            } else {
                // The range from..to is inclusive on both ends, e.g. from 5 to 7 takes seq 5, 6
                // and 7.
                val dead = trashed.filter { it.seq in src.from..src.to }
                // Live messages of this chat inside the same inclusive range.
                val still = live.filter { it.seq in src.from..src.to }
                when {
                    // Trashed messages win: if the range has messages in both lists, only the
                    // trashed ones are shown, with inTrash true.
                    dead.isNotEmpty() -> SourceSeen.Here(dead, true)
                    // Only when nothing in the range is in the trash are the live ones shown, with
                    // inTrash false.
                    still.isNotEmpty() -> SourceSeen.Here(still, false)
                    else -> SourceSeen.Gone
                }
            }
        }
    }

    /**
     * Converts chat items into trash rows. Only User and AgentText with a seq are kept; User items
     * with a send state are not filtered here, unlike shownAfter.
     */
    fun trashedMessages(items: List<ChatItem>, assistant: String): List<ForgetMemory.TrashedMessage> =
        items.mapNotNull { item ->
            val seq = (item as? ChatItem.User)?.seq ?: (item as? ChatItem.AgentText)?.seq ?: return@mapNotNull null
            // shownOf supplies author, time and text, so the trash shows the same captions as the
            // chat.
            val s = shownOf(item, assistant) ?: return@mapNotNull null
            // The item key and seq stay next to the shown text so the rows can be matched by seq
            // range in sourceSeen.
            ForgetMemory.TrashedMessage(item.key, seq, s.author, s.at, s.text)
        }

    // ===== запрос и то, что в нём было =====

    /**
     * Запрос на удаление: адреса сообщений, место, после которого удаляется всё, число
     * сообщений и сами сообщения так, как они показаны в чате.
     */
    data class Ask(
        val refs: List<HappierClient.MessageRef>,
        val after: Long?,
        val count: Int,
        val stopsAnswer: Boolean,
        val messages: List<Shown> = emptyList(),
    )

    /** Выбор для памяти: номера сообщений без повторов; [upTo] учитывается только при удалении «всего после». */
    fun selected(
        sessionId: String,
        ask: Ask,
        upTo: Long? = null,
        batch: String? = null,
    ): ForgetMemory.Selected =
        ForgetMemory.Selected(
            sessionId,
            ask.refs.map { it.seq }.distinct(),
            ask.after,
            if (ask.after == null) null else upTo,
            batch,
        )

    /**
     * Адреса для удаления: само сообщение и следы памяти под ним. У сообщения с состоянием
     * отправки и у исходящего черновика («out-») адресов нет.
     */
    fun refsOf(
        item: ChatItem,
        rowOf: (String) -> Pair<String, Long>?,
        plates: List<ChatItem.MemoryTrace> = emptyList(),
    ): List<HappierClient.MessageRef> {
        // Only sent user messages qualify; anything else, or a message with no resolvable seq,
        // gives an empty list, so traces are never sent without their message.
        val own = when (item) {
            is ChatItem.User -> item.takeIf { it.state == null && !it.key.startsWith("out-") }
                ?.let { refFor(rowOf, it.key, it.localId, it.seq) }
            is ChatItem.AgentText -> refFor(rowOf, item.rowId ?: item.key, null, item.seq)
            else -> null
        } ?: return emptyList()
        // Следы памяти берутся, только если для них нашлась строка с номером.
        val picks = plates.mapNotNull { p -> refFor(rowOf, p.key, null, null) }
        // The message's own reference always comes first, followed by the traces.
        return listOf(own) + picks
    }

    /**
     * Builds one reference from a key; rowOf gives a local id and a row number for that key.
     */
    private fun refFor(
        rowOf: (String) -> Pair<String, Long>?,
        key: String,
        localId: String?,
        seq: Long?,
    ): HappierClient.MessageRef? {
        // Looked up before the fallbacks, so its result serves both the seq and the local id.
        val entry = rowOf(key)
        // The item's own seq takes priority over the row number; without either the key gets no
        // reference.
        val resolved = seq ?: entry?.second ?: return null
        // An explicit localId wins over the row's first value, which may also be null.
        return HappierClient.MessageRef(key, localId ?: entry?.first, resolved)
    }

    /** Следы памяти сразу после сообщения пользователя — до следующей реплики. */
    fun platesAfter(items: List<ChatItem>, item: ChatItem): List<ChatItem.MemoryTrace> {
        // Only user messages carry memory traces under them.
        if (item !is ChatItem.User) return emptyList()
        // The item is found by key, so a missing key yields no traces.
        val i = items.indexOfFirst { it.key == item.key }
        // Missing item: no traces.
        if (i < 0) return emptyList()
        // Takes the items after the message up to the next User or AgentText, keeping only
        // MemoryTrace; e.g. [User, Trace, Other, Trace, AgentText] gives both traces.
        return items.drop(i + 1)
            .takeWhile { it !is ChatItem.User && it !is ChatItem.AgentText }
            .filterIsInstance<ChatItem.MemoryTrace>()
    }

    /** Сколько видимых сообщений написано после сообщения с номером [seq]. */
    fun messagesAfter(items: List<ChatItem>, seq: Long) =
        items.count {
            // Same filter as shownAfter, so this count equals the size of its list for the same
            // arguments.
            when (it) {
                is ChatItem.User -> it.state == null && (it.seq ?: -1L) > seq
                is ChatItem.AgentText -> (it.seq ?: -1L) > seq
                else -> false
            }
        }

    // ===== надписи =====

    fun title(ask: Ask) = when {
        // "Delete everything after" takes priority over any count.
        ask.after != null -> "Удалить всё после этого?"
        // A count of zero or one reads as a single message.
        ask.count <= 1 -> "Удалить сообщение?"
        else -> "Удалить ${ask.count} ${ruPlural(ask.count, "сообщение", "сообщения", "сообщений")}?"
    }

    /**
     * Builds the confirmation body: one of four opening sentences, then the shared tail, then an
     * optional note about stopping the current answer.
     */
    fun body(ask: Ask, assistant: String) = buildString {
        // Branches are checked in order: the after form without a count first, so a count of 0
        // never reaches the plural sentence.
        when {
            // After with count 0 has no number yet, so everything after is described generically.
            ask.after != null && ask.count == 0 ->
                append("Разговор вернётся к этому месту: всё после него пропадёт на всех ваших устройствах, а ")
                    .append(assistant).append(" это забудет")
            // Verb and pronoun follow the count: 1 uses the singular, any other count the plural.
            ask.after != null ->
                append("Разговор вернётся к этому месту: ${ask.count} ${ruPlural(ask.count, "сообщение", "сообщения", "сообщений")} ")
                    .append("после него ${if (ask.count == 1) "пропадёт" else "пропадут"} на всех ваших устройствах, а ")
                    .append(assistant).append(' ').append(if (ask.count == 1) "его" else "их").append(" забудет")
            // Zero or one messages use the singular sentence without a number.
            ask.count <= 1 ->
                append("Сообщение пропадёт на всех ваших устройствах, а ").append(assistant).append(" его забудет")
            else ->
                append("Сообщения пропадут на всех ваших устройствах, а ").append(assistant).append(" их забудет")
        }
        // Shared tail; it starts with a dash so it continues whichever opening sentence came
        // before.
        append(" — разговор продолжится без этого. Что убрать из памяти, вы выберете на следующих шагах. ")
        // States the 30-day trash term that the other texts here also use.
        append("Всё это 30 дней пролежит в корзине — оттуда можно вернуть.")
        // When a reply is being written, a paragraph separated by a blank line says it will stop.
        if (ask.stopsAnswer) append("\n\nОтвет, который ").append(assistant).append(" пишет сейчас, остановится.")
    }
}
