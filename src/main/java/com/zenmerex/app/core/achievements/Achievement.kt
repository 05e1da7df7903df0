package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.text.ruPlural

/** One achievement. [goal] and [unit] say how deep it runs: a one-shot achievement has
 *  goal 1 and no unit, a countable one runs 1 → goal. */
data class Achievement(
    val id: String,
    val section: AchievementSection,
    val title: String,
    /** What it takes to receive it — spelled out plainly: no guessing. */
    val how: String,
    val rarity: AchievementRarity,
    val icon: String,
    /** A fact behind the achievement. */
    val fact: String,
    /** Depth of the track: 1 for a one-shot achievement, N for a countable one. */
    val goal: Int = 1,
    /** Plural forms of the counted unit, for the progress text. */
    val unit: Triple<String, String, String>? = null,
    val place: AchievementPlace = AchievementPlace.None,
) {
    val secret: Boolean get() = rarity == AchievementRarity.Secret

    /**
     * A unit alone is not enough: goal 1 with a unit still counts as one-shot, and tier is then
     * null.
     */
    val countable: Boolean get() = unit != null && goal > 1

    /** The goal, only for countable achievements. */
    val tier: Int? get() = if (countable) goal else null

    /** "3 из 5 …" — progress capped at the goal, with the unit pluralised by the goal. */
    fun progressText(n: Int): String {
        // Counts past the goal are clamped, so goal 5 with n 7 gives "5 из 5".
        val shown = n.coerceAtMost(goal)
        // The unit form follows goal rather than n, so the tail stays fixed as progress changes.
        // Without a unit the tail is empty.
        val tail = unit?.let { " ${ruPlural(goal, it.first, it.second, it.third)}" }.orEmpty()
        return "$shown из $goal$tail"
    }
}
