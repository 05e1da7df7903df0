/*
 * Reduces agent reply text to a normalized word string with short hash fingerprints, and uses them
 * to mark an earlier agent answer as rejected when a memory check says its reply was replaced.
 * printOf builds the Print kept in a check, and matches tests a chat answer against it by the
 * whole text or, for long text, by its first HEAD_CHARS characters. fold scans the chat for such
 * checks, finds each check's turn and attaches a Rejection to the matching answer. The list is
 * copied only on the first change, so with nothing to mark the same list comes back.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.AssistantMemory
import com.zenmerex.app.core.assistants.MemoryPlates
import com.zenmerex.app.core.assistants.MemoryTraces

object Rejections {

    private val WHITE = intArrayOf().map { Char(it) }.toSet()
    const val HEAD_CHARS = 160

    fun wordsOf(text: String): String {
        // Everything from the first "<options>" marker onward is dropped before the words are
        // compared.
        val t = text.indexOf("<options>").let { i -> if (i >= 0) text.substring(0, i) else text }
        val sb = StringBuilder(t.length)
        var space = false
        for (c in t) {
            if (c in WHITE) {
                space = true
            } else {
                // A run of WHITE characters becomes one space only when a kept character follows
                // and output has started, so leading and trailing runs add nothing.
                if (space && sb.isNotEmpty()) sb.append(' ')
                space = false
                sb.append(c)
            }
        }
        return sb.toString().trim()
    }

    /**
     * The fingerprint is the first 16 characters of AssistantMemory.sha256 over the UTF-8 bytes of
     * the words.
     */
    private fun print(words: String): String = AssistantMemory.sha256(words.encodeToByteArray()).take(16)

    /**
     * Null when nothing is left after normalizing; head is set only above HEAD_CHARS, e.g. 200
     * characters gets a head over the first 160 and exactly 160 gets none.
     */
    fun printOf(text: String): MemoryTraces.Print? {
        val words = wordsOf(text)
        if (words.isEmpty()) return null
        return MemoryTraces.Print(
            fp = print(words),
            head = if (words.length > HEAD_CHARS) print(words.take(HEAD_CHARS)) else null,
        )
    }

    /**
     * If the whole print differs, the head still matches text whose first 160 characters agree,
     * but only when both the stored print and this text reach HEAD_CHARS.
     */
    fun matches(item: ChatItem.AgentText, expected: MemoryTraces.Print): Boolean {
        val words = wordsOf(item.text)
        if (words.isEmpty()) return false
        if (print(words) == expected.fp) return true
        val head = expected.head ?: return false
        return words.length >= HEAD_CHARS && print(words.take(HEAD_CHARS)) == head
    }

    private fun opensTurn(i: ChatItem): Boolean = i is ChatItem.User || (i is ChatItem.Note && i.opensTurn)

    fun fold(items: List<ChatItem>): List<ChatItem> {
        var out: MutableList<ChatItem>? = null
        for ((i, item) in items.withIndex()) {
            val check = (item as? ChatItem.MemoryTrace)?.trace as? MemoryTraces.Check ?: continue
            val rejected = check.rejected ?: continue
            if (!check.reply || check.outcome?.replaced != true) continue
            // Reads the already marked copy, so marks from earlier checks are seen.
            val current = out ?: items
            // Ход = слова пользователя до ответа и сам ответ, без соседнего:
            // тот же текст в чужом ходу не трогаем.
            var start = i
            // The turn spans from just after the previous opener to just before the next, e.g.
            // [User, Agent, Trace, Agent, User] with the trace at 2 gives 1..3 and answers 1 and
            // 3.
            while (start > 0 && !opensTurn(current[start - 1])) start--
            var end = i
            while (end < current.lastIndex && !opensTurn(current[end + 1])) end++
            val answers = (start..end).filter { current[it] is ChatItem.AgentText }
            // Takes the first unmarked, finished answer that matches the rejected print.
            val original = answers.firstOrNull {
                val agent = current[it] as ChatItem.AgentText
                agent.rejection == null && !agent.streaming && matches(agent, rejected)
            } ?: continue
            if (answers.none { it > original }) continue  // замены в том же ходу нет — пропускаем
            val m = out ?: items.toMutableList().also { out = it }
            val agent = m[original] as ChatItem.AgentText
            // checkId falls back to the check's own id.
            m[original] = agent.copy(rejection = ChatItem.Rejection(
                checkId = check.checkId ?: check.id,
                why = MemoryPlates.rejectedWhy(check),
            ))
        }
        return out ?: items
    }
}
