package com.zenmerex.app.core.memory

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException

object AreaLight {

    /** Одна опрошенная сфера: ключ, имя и машина, на которой она лежит. */
    data class Sphere(val key: String, val name: String, val machineId: String, val machine: String, val block: Boolean, val empty: Boolean = false)

    /** Что машина ответила по сфере. */
    sealed interface Answer {
        /** Ответ получен: id воспоминаний сферы. */
        data class Lit(val ids: Set<String>) : Answer
        /** На машине старая версия ZenmeRex. */
        data object Old : Answer
        /** Машина не на связи. */
        data object Away : Answer
        /** Спросить не вышло: why — причина. */
        data class Failed(val why: String) : Answer
    }

    /**
     * Итог опроса — что дописать к ответу про эту область.
     * Null, пока ответили не все сферы или дописывать нечего.
     */
    fun note(title: String, asked: List<Sphere>, answers: Map<String, Answer>): String? {
        // Keys are Sphere.key. A partial answer map gives no note, so the note appears only once
        // every asked sphere has replied.
        if (asked.any { it.key !in answers }) return null          // ответили ещё не все

        val lines = mutableListOf<String>()
        // Старые и недоступные машины — общие для всей области.
        lines += reasons(asked, answers, what = "область")

        val lit = asked.filter { answers[it.key] is Answer.Lit }
        // The empty line needs at least one Lit answer and every Lit set empty. Old, Away and
        // Failed spheres count neither way.
        if (lit.isNotEmpty() && lit.none { (answers[it.key] as Answer.Lit).ids.isNotEmpty() }) {
            // Все ответившие сферы пусты.
            val elsewhere = if (lines.isEmpty()) "" else " на остальных сферах"
            // Uses the empty flag on Sphere, not the ids set.
            val block = lit.any { it.block && it.empty }   // пустой блок «Мой коннектом»
            val ownContact = if (block) " «Мой коннектом» пока пуст — он наполняется из карточек ассистентов, «В общую память»." else ""
            lines += "В области «$title»$elsewhere пока нет воспоминаний.$ownContact"
        }

        return lines.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    fun reasons(asked: List<Sphere>, answers: Map<String, Answer>, what: String): List<String> {
        val lines = mutableListOf<String>()
        // Grouped by display name, not machineId, so two machines with the same name share one
        // line.
        val old = asked.filter { answers[it.key] is Answer.Old }.groupBy { it.machine }
        for ((m, sp) in old)
            lines += "${names(sp)}: на компьютере «$m» старая версия ZenmeRex — $what появится там после его обновления."
        val away = asked.filter { answers[it.key] is Answer.Away }.groupBy { it.machine }
        for ((m, sp) in away)
            lines += "${names(sp)}: компьютер «$m» сейчас не на связи."
        // Отказы — поимённо, с причиной, которую дала машина.
        for (k in asked) {
            val a = answers[k.key] as? Answer.Failed ?: continue
            // All trailing dots are stripped and one is added back, so "Timed out..." becomes
            // "«X»: timed out."
            val why = a.why.replaceFirstChar { it.lowercase() }.trimEnd('.')
            lines += "«${k.name}»: $why."
        }
        return lines
    }

    private fun names(sp: List<Sphere>) = sp.joinToString(", ") { "«${it.name}»" }

    fun answerOf(result: Result<Set<String>>): Answer =
        result.fold(onSuccess = { Answer.Lit(it) }) {
            when {
                // Checked first, so an error matching both lacks and notReached counts as Old.
                MachineRetry.lacks(it) -> Answer.Old
                MachineRetry.notReached(it) || (it is RpcException && it.code == "machine_reconnecting") ->
                    Answer.Away
                it is Connectome.Failed -> Answer.Failed(it.message ?: "не получилось")
                else -> Answer.Failed(ErrorText.of(it, "компьютер не ответил"))
            }
        }

    /** Id воспоминаний по ключам сфер, ответивших Lit. */
    fun marks(answers: Map<String, Answer>) =
        answers.mapNotNull { (key, a) -> (a as? Answer.Lit)?.let { key to it.ids } }.toMap()

}
