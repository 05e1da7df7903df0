package com.zenmerex.app.core.achievements

/** Ачивка вместе с заслугой, если она есть, и с прогрессом. */
data class AchievementView(
    val a: Achievement,
    val earned: Earned?,
    val progress: Int,
) {
    /**
     * Earned only when a record exists; progress alone never counts, even at the goal.
     */
    val got get() = earned != null

    /** Секретная и ещё не заслуженная. */
    val hidden get() = a.secret && !got

    /** Заслуженная и ещё не просмотренная. */
    val fresh get() = earned != null && !earned.seen
}
