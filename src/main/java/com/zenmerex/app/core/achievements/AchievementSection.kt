package com.zenmerex.app.core.achievements

/**
 * The sections of the achievements view, each with its group and the top and bottom
 * colors of its gradient.
 */
enum class AchievementSection(val key: String, val title: String, val group: AchievementGroup, val top: Long, val bottom: Long) {
    /**
     * Each entry's group and gradient colors are stored as given; the colors are not checked here.
     */
    Games("games", "Игры", AchievementGroup.Games, 4287591666L, 4284104392L),
    People("people", "Ассистенты и люди", AchievementGroup.People, 4294937740L, 4292890746L),
    Movies("movies", "Фильмы", AchievementGroup.Apps, 4294937164L, 4292889130L),
    Pomodoro("pomodoro", "Помодоро", AchievementGroup.Apps, 4294930273L, 4291377717L),
    Plans("plans", "Планы", AchievementGroup.Apps, 4283803893L, 4280576200L),
    Memory("memory", "Память", AchievementGroup.Apps, 4282372286L, 4279341183L),
    App("app", "ZenmeRex", AchievementGroup.Apps, 4284403834L, 4280326474L);

    companion object {
        /**
         * Keys match exactly, case included, so a null or unknown key gives null.
         */
        fun of(key: String?): AchievementSection? = entries.firstOrNull { it.key == key }
    }
}
