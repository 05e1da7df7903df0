/*
 * Defines the fixed set of achievements the app offers and lets callers fetch one by its string
 * id. The list is built once, when the object is first accessed, from named-argument Achievement
 * constructor calls. A map keyed by id is then derived from that same list, so the list stays the
 * single source of the data and the map only speeds up lookup. Both values are read-only
 * properties, so every caller sees the same entries. Some entries also carry a numeric goal with
 * word forms for a progress counter, while the rest leave those arguments at Achievement's
 * defaults.
 */
package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.games.tables.TableRules

/**
 * Каталог всех достижений с поиском по id.
 */
object AchievementCatalog {

    /** Формы слова «победа» для счётчика прогресса. */
    private val WINS = Triple("победа", "победы", "побед")

    /**
     * Holds 25 entries, each with a distinct id. Five of them set goal together with unit:
     * streak-5 (5), month (30), movies-100 (100), pomodoro-10 (10) and days-7 (7). Each unit
     * triple lists a Russian word in the forms used for counts like 1, 2 and 5, for example день,
     * дня, дней. All four Secret entries pass no place, and so do the Common entries pomodoro-10
     * and days-7. The three twenty-one entries splice TableRules.Kind.TwentyOne.played into their
     * how text, so that value is read while this list is built, and the resulting string is fixed
     * from then on.
     */
    val all: List<Achievement> = listOf(
        Achievement(
            id = "checkers-win",
            section = AchievementSection.Games,
            title = "Нейросеть, сдавайся!",
            how = "Обыграть ассистента в шашки",
            rarity = AchievementRarity.Rare,
            icon = "@draught",
            fact = "games.won.draughts",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "first-game",
            section = AchievementSection.Games,
            title = "Первый ход",
            how = "Сыграть первую партию с ассистентом",
            rarity = AchievementRarity.Common,
            icon = "chess_pawn",
            fact = "games.finished",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "streak-5",
            section = AchievementSection.Games,
            title = "В ударе",
            how = "Выиграть 5 партий подряд",
            rarity = AchievementRarity.Common,
            icon = "rocket_launch",
            fact = "games.won.streak",
            goal = 5,
            unit = WINS,
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "chess-win",
            section = AchievementSection.Games,
            title = "Мат нейросети",
            how = "Обыграть ассистента в шахматы",
            rarity = AchievementRarity.Rare,
            icon = "chess_king",
            fact = "games.won.chess",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "beat-strong",
            section = AchievementSection.Games,
            title = "Давид и Голиаф",
            how = "Обыграть ассистента на сильной модели — Opus или GPT",
            rarity = AchievementRarity.Rare,
            icon = "swords",
            fact = "games.won.strong",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "revenge",
            section = AchievementSection.Games,
            title = "Реванш",
            how = "Обыграть ассистента, который выиграл у вас прошлую партию",
            rarity = AchievementRarity.Common,
            icon = "replay",
            fact = "games.revenge",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "rout",
            section = AchievementSection.Games,
            title = "Разгром",
            how = "Выиграть в шашки, сохранив 10 шашек из 12",
            rarity = AchievementRarity.Rare,
            icon = "bolt",
            fact = "games.rout",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "white-flag",
            section = AchievementSection.Games,
            title = "Белый флаг",
            how = "Ассистент сдался сам",
            rarity = AchievementRarity.Secret,
            icon = "flag",
            fact = "games.resigned",
        ),
        Achievement(
            id = "twentyone-win",
            section = AchievementSection.Games,
            title = "Двадцать!",
            how = "Выиграть у ассистента матч ${TableRules.Kind.TwentyOne.played}",
            rarity = AchievementRarity.Common,
            icon = "playing_cards",
            fact = "games.won.twentyone",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "twentyone-dry",
            section = AchievementSection.Games,
            title = "Всухую",
            how = "Выиграть матч ${TableRules.Kind.TwentyOne.played} со счётом 3:0",
            rarity = AchievementRarity.Rare,
            icon = "workspace_premium",
            fact = "games.twentyone.dry",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "twentyone-comeback",
            section = AchievementSection.Games,
            title = "Камбэк",
            how = "Выиграть матч ${TableRules.Kind.TwentyOne.played}, проигрывая 0:2",
            rarity = AchievementRarity.Secret,
            icon = "trending_up",
            fact = "games.twentyone.comeback",
        ),
        Achievement(
            id = "durak-win",
            section = AchievementSection.Games,
            title = "Сам не дурак",
            how = "Выиграть в дурака у ассистента",
            rarity = AchievementRarity.Common,
            icon = "style",
            fact = "games.won.durak",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "durak-transfer",
            section = AchievementSection.Games,
            title = "Переводчик",
            how = "Выиграть в переводного дурака",
            rarity = AchievementRarity.Common,
            icon = "swap_horiz",
            fact = "games.won.transfer",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "durak-big",
            section = AchievementSection.Games,
            title = "Шумная компания",
            how = "Доиграть партию в дурака за столом на четверых и больше",
            rarity = AchievementRarity.Rare,
            icon = "groups",
            fact = "games.durak.big",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "durak-epaulets",
            section = AchievementSection.Games,
            title = "Погоны",
            how = "Выйти шестёрками и оставить ассистента в дураках",
            rarity = AchievementRarity.Secret,
            icon = "military_tech",
            fact = "games.durak.epaulets",
        ),
        Achievement(
            id = "first-assistant",
            section = AchievementSection.People,
            title = "Знакомство",
            how = "Завести первого ассистента",
            rarity = AchievementRarity.Common,
            icon = "auto_awesome",
            fact = "assistants",
            place = AchievementPlace.Assistants,
        ),
        Achievement(
            id = "first-group",
            section = AchievementSection.People,
            title = "Своя компания",
            how = "Собрать первую группу",
            rarity = AchievementRarity.Common,
            icon = "groups",
            fact = "groups",
            place = AchievementPlace.People,
        ),
        Achievement(
            id = "voice",
            section = AchievementSection.People,
            title = "Голос в голос",
            how = "Первый живой разговор голосом",
            rarity = AchievementRarity.Common,
            icon = "graphic_eq",
            fact = "talks",
            place = AchievementPlace.Assistants,
        ),
        Achievement(
            id = "screen",
            section = AchievementSection.People,
            title = "Смотри сюда",
            how = "Ассистент впервые увидел ваш экран",
            rarity = AchievementRarity.Secret,
            icon = "visibility",
            fact = "screens",
        ),
        Achievement(
            id = "month",
            section = AchievementSection.People,
            title = "Месяц вместе",
            how = "30 дней с ассистентом",
            rarity = AchievementRarity.Common,
            icon = "calendar_month",
            fact = "assistants.days",
            goal = 30,
            unit = Triple("день", "дня", "дней"),
            place = AchievementPlace.Assistants,
        ),
        Achievement(
            id = "movies-100",
            section = AchievementSection.Movies,
            title = "Киноман",
            how = "Оценить 100 фильмов",
            rarity = AchievementRarity.Rare,
            icon = "movie",
            fact = "movies.rated",
            goal = 100,
            unit = Triple("фильм", "фильма", "фильмов"),
            place = AchievementPlace.Movies,
        ),
        Achievement(
            id = "pomodoro-10",
            section = AchievementSection.Pomodoro,
            title = "Грядка помидоров",
            how = "10 помидоров за работой",
            rarity = AchievementRarity.Common,
            icon = "nutrition",
            fact = "pomodoros",
            goal = 10,
            unit = Triple("помидор", "помидора", "помидоров"),
        ),
        Achievement(
            id = "first-done",
            section = AchievementSection.Plans,
            title = "Сделано!",
            how = "Отметить первое дело в «Планах»",
            rarity = AchievementRarity.Common,
            icon = "task_alt",
            fact = "plans.done",
            place = AchievementPlace.Plans,
        ),
        Achievement(
            id = "first-memory",
            section = AchievementSection.Memory,
            title = "Первое воспоминание",
            how = "Ассистент сохранил первое воспоминание",
            rarity = AchievementRarity.Common,
            icon = "neurology",
            fact = "memories",
            place = AchievementPlace.Memory,
        ),
        Achievement(
            id = "days-7",
            section = AchievementSection.App,
            title = "Неделя подряд",
            how = "7 дней подряд в ZenmeRex",
            rarity = AchievementRarity.Common,
            icon = "local_fire_department",
            fact = "days.streak",
            goal = 7,
            unit = Triple("день", "дня", "дней"),
        ),
    )

    /**
     * Must stay declared after all. Object properties initialize from top to bottom, so if this
     * line were moved above the list, it would read all before all is assigned and fail when the
     * object is first accessed. associateBy keeps the last entry for a repeated id. A new entry
     * that reused an existing id would therefore make of return the later entry, while all would
     * still list both. With the current 25 distinct ids, the map holds 25 keys.
     */
    private val byId: Map<String, Achievement> = all.associateBy { it.id }

    /**
     * Looks up the id by exact, case-sensitive equality in byId rather than scanning all, so
     * lookup cost does not grow with the list. An absent id yields null. For example,
     * of("streak-5") returns the entry whose goal is 5, while of("Streak-5") or of("streak-10")
     * returns null. Callers must handle that null, since no fallback entry is returned.
     */
    fun of(id: String): Achievement? = byId[id]
}
