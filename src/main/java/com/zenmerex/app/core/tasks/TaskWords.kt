package com.zenmerex.app.core.tasks

/** Human-readable Russian wording for tasks, so a duration or a structured event reads identically
 *  everywhere. */
object TaskWords {

    /** A task's elapsed span rendered compactly: «12 дн. 4 ч», «3 ч 20 мин», «45 мин», under a minute
     *  «меньше минуты». */
    fun duration(ms: Long): String {
        // Integer division truncates, and negative spans clamp to zero, so anything under 60 000
        // ms or below zero reads «меньше минуты». 90 min gives «1 ч 30 мин».
        val m = (ms / 60_000L).coerceAtLeast(0)
        return when {
            m < 1 -> "меньше минуты"
            m < 60 -> "$m мин"
            // A zero remainder is dropped, so 120 min reads «2 ч», not «2 ч 0 мин».
            m < 24 * 60 -> "${m / 60} ч${(m % 60).takeIf { it > 0 }?.let { " $it мин" } ?: ""}"
            else -> "${m / (60 * 24)} дн.${((m / 60) % 24).takeIf { it > 0 }?.let { " $it ч" } ?: ""}"
        }
    }

    /** How long a task has been worked on: from creation to closing, counting up to [now] while
     *  still open. */
    fun spent(task: TaskItem, now: Long): Long = (task.closed?.at ?: now) - task.createdAt

    /** «3 прогона» / «1 прогон» / «5 прогонов» — Russian plural for a run count. */
    fun runs(n: Int): String = "$n ${plural(n, "прогон", "прогона", "прогонов")}"

    /** Pick the one/few/many Russian plural form for [n] (e.g. plural(3, "прогон", "прогона", "прогонов")). */
    fun plural(n: Int, one: String, few: String, many: String): String {
        val mod100 = n % 100
        val mod10 = n % 10
        return when {
            // The teens are checked before the last digit, so 11–14 take the many form while 21
            // takes one and 22 takes few. A negative n leaves negative remainders and so always
            // gets the many form.
            mod100 in 11..14 -> many
            mod10 == 1 -> one
            mod10 in 2..4 -> few
            else -> many
        }
    }

    /** Readable text for a structured timeline event. [runTitle] resolves a run's session id to its
     *  title, so a launch line can say `Начат прогон: «…»`; defaults to no lookup. */
    fun event(e: TaskEvent, runTitle: (String) -> String? = { null }): String = when (e.kind) {
        "run_started" -> "Начат прогон" + e.sessionId?.let(runTitle)?.let { ": «$it»" }.orEmpty()
        "run_continued" -> "Прогон продолжен" + e.sessionId?.let(runTitle)?.let { ": «$it»" }.orEmpty()
        "status" -> {
            val head = when {
                // A close with no resolution reads as Done.
                e.to == TaskStatus.Closed -> "Закрыта: " + (e.resolution ?: TaskResolution.Done).word
                // Leaving Closed reads as a reopen whatever the new status is. A move into Closed
                // is checked first.
                e.from == TaskStatus.Closed -> "Переоткрыта"
                else -> "Статус: " + (e.to?.word ?: "?")
            }
            // Blank text is dropped rather than leaving a trailing dash.
            head + e.text?.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty()
        }
        "updated" -> "Изменено: " + e.fields.joinToString(", ") { FIELD_WORDS[it] ?: it }
            .ifBlank { "поля" }
        "note" -> e.text?.takeIf { it.isNotBlank() } ?: "Запись"
        "created" -> "Задача заведена"
        else -> e.text?.takeIf { it.isNotBlank() } ?: e.kind
    }

    /**
     * Field keys missing here are shown as-is.
     */
    private val FIELD_WORDS = mapOf(
        "title" to "название", "brief" to "постановка", "doneWhen" to "«готово, когда»",
        "plane" to "задача Plane", "parentId" to "родитель",
    )
}
