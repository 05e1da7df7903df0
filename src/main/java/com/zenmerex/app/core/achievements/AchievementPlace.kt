package com.zenmerex.app.core.achievements

/** Куда перейти, чтобы получить достижение, и подпись этого действия. */
enum class AchievementPlace(val action: String) {
    Games("Сыграть партию"),
    Assistants("Открыть ассистентов"),
    People("Открыть «Люди»"),
    Movies("Открыть «Фильмы»"),
    Plans("Открыть «Планы»"),
    Memory("Открыть «Память»"),
    /**
     * None carries an empty action string, so there is no label to show.
     */
    None(""),
}
