package com.zenmerex.app.core.achievements

import com.zenmerex.app.core.games.tables.TableRules

/**
 * Каталог всех достижений с поиском по id.
 */
object AchievementCatalog {

    /** Формы слова «победа» для счётчика прогресса. */
    private val WINS = Triple("победа", "победы", "побед")

    /**
     * Ids must be unique. byId keeps only the last entry for each id, so a repeated id would stay
     * listed here but the earlier entry could not be reached through of(). Icons may repeat:
     * "groups" is used twice. WINS is declared above this list because an object's properties
     * initialise in textual order, and this list reads WINS while it is being built. Each
     * progressForms triple holds the Russian forms for counts ending in 1, in 2–4, and all others,
     * in that order. For example: 1 победа, 3 победы, 5 побед, 11 побед, 21 победа. Every entry
     * with a progressTarget here also sets progressForms to word its count. The twenty-one hints
     * read TableRules.Kind.TwentyOne.played once, when this object is first accessed, so their
     * text stays fixed after that.
     */
    val all: List<Achievement> = listOf(
        Achievement(
            id = "checkers-win",
            section = AchievementSection.Games,
            title = "Нейросеть, сдавайся!",
            hint = "Обыграть ассистента в шашки",
            rarity = AchievementRarity.Rare,
            icon = "@draught",
            progressKey = "games.won.draughts",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "first-game",
            section = AchievementSection.Games,
            title = "Первый ход",
            hint = "Сыграть первую партию с ассистентом",
            rarity = AchievementRarity.Common,
            icon = "chess_pawn",
            progressKey = "games.finished",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "streak-5",
            section = AchievementSection.Games,
            title = "В ударе",
            hint = "Выиграть 5 партий подряд",
            rarity = AchievementRarity.Common,
            icon = "rocket_launch",
            progressKey = "games.won.streak",
            progressTarget = 5,
            progressForms = WINS,
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "chess-win",
            section = AchievementSection.Games,
            title = "Мат нейросети",
            hint = "Обыграть ассистента в шахматы",
            rarity = AchievementRarity.Rare,
            icon = "chess_king",
            progressKey = "games.won.chess",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "beat-strong",
            section = AchievementSection.Games,
            title = "Давид и Голиаф",
            hint = "Обыграть ассистента на сильной модели — Opus или GPT",
            rarity = AchievementRarity.Rare,
            icon = "swords",
            progressKey = "games.won.strong",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "revenge",
            section = AchievementSection.Games,
            title = "Реванш",
            hint = "Обыграть ассистента, который выиграл у вас прошлую партию",
            rarity = AchievementRarity.Common,
            icon = "replay",
            progressKey = "games.revenge",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "rout",
            section = AchievementSection.Games,
            title = "Разгром",
            hint = "Выиграть в шашки, сохранив 10 шашек из 12",
            rarity = AchievementRarity.Rare,
            icon = "bolt",
            progressKey = "games.rout",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "white-flag",
            section = AchievementSection.Games,
            title = "Белый флаг",
            hint = "Ассистент сдался сам",
            rarity = AchievementRarity.Secret,
            icon = "flag",
            progressKey = "games.resigned",
        ),
        Achievement(
            id = "twentyone-win",
            section = AchievementSection.Games,
            title = "Двадцать!",
            hint = "Выиграть у ассистента матч ${TableRules.Kind.TwentyOne.played}",
            rarity = AchievementRarity.Common,
            icon = "playing_cards",
            progressKey = "games.won.twentyone",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "twentyone-dry",
            section = AchievementSection.Games,
            title = "Всухую",
            hint = "Выиграть матч ${TableRules.Kind.TwentyOne.played} со счётом 3:0",
            rarity = AchievementRarity.Rare,
            icon = "workspace_premium",
            progressKey = "games.twentyone.dry",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "twentyone-comeback",
            section = AchievementSection.Games,
            title = "Камбэк",
            hint = "Выиграть матч ${TableRules.Kind.TwentyOne.played}, проигрывая 0:2",
            rarity = AchievementRarity.Secret,
            icon = "trending_up",
            progressKey = "games.twentyone.comeback",
        ),
        Achievement(
            id = "durak-win",
            section = AchievementSection.Games,
            title = "Сам не дурак",
            hint = "Выиграть в дурака у ассистента",
            rarity = AchievementRarity.Common,
            icon = "style",
            progressKey = "games.won.durak",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "durak-transfer",
            section = AchievementSection.Games,
            title = "Переводчик",
            hint = "Выиграть в переводного дурака",
            rarity = AchievementRarity.Common,
            icon = "swap_horiz",
            progressKey = "games.won.transfer",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "durak-big",
            section = AchievementSection.Games,
            title = "Шумная компания",
            hint = "Доиграть партию в дурака за столом на четверых и больше",
            rarity = AchievementRarity.Rare,
            icon = "groups",
            progressKey = "games.durak.big",
            place = AchievementPlace.Games,
        ),
        Achievement(
            id = "durak-epaulets",
            section = AchievementSection.Games,
            title = "Погоны",
            hint = "Выйти шестёрками и оставить ассистента в дураках",
            rarity = AchievementRarity.Secret,
            icon = "military_tech",
            progressKey = "games.durak.epaulets",
        ),
        Achievement(
            id = "first-assistant",
            section = AchievementSection.People,
            title = "Знакомство",
            hint = "Завести первого ассистента",
            rarity = AchievementRarity.Common,
            icon = "auto_awesome",
            progressKey = "assistants",
            place = AchievementPlace.Assistants,
        ),
        Achievement(
            id = "first-group",
            section = AchievementSection.People,
            title = "Своя компания",
            hint = "Собрать первую группу",
            rarity = AchievementRarity.Common,
            icon = "groups",
            progressKey = "groups",
            place = AchievementPlace.People,
        ),
        Achievement(
            id = "voice",
            section = AchievementSection.People,
            title = "Голос в голос",
            hint = "Первый живой разговор голосом",
            rarity = AchievementRarity.Common,
            icon = "graphic_eq",
            progressKey = "talks",
            place = AchievementPlace.Assistants,
        ),
        Achievement(
            id = "screen",
            section = AchievementSection.People,
            title = "Смотри сюда",
            hint = "Ассистент впервые увидел ваш экран",
            rarity = AchievementRarity.Secret,
            icon = "visibility",
            progressKey = "screens",
        ),
        Achievement(
            id = "month",
            section = AchievementSection.People,
            title = "Месяц вместе",
            hint = "30 дней с ассистентом",
            rarity = AchievementRarity.Common,
            icon = "calendar_month",
            progressKey = "assistants.days",
            progressTarget = 30,
            progressForms = Triple("день", "дня", "дней"),
            place = AchievementPlace.Assistants,
        ),
        Achievement(
            id = "movies-100",
            section = AchievementSection.Movies,
            title = "Киноман",
            hint = "Оценить 100 фильмов",
            rarity = AchievementRarity.Rare,
            icon = "movie",
            progressKey = "movies.rated",
            progressTarget = 100,
            progressForms = Triple("фильм", "фильма", "фильмов"),
            place = AchievementPlace.Movies,
        ),
        Achievement(
            id = "pomodoro-10",
            section = AchievementSection.Pomodoro,
            title = "Грядка помидоров",
            hint = "10 помидоров за работой",
            rarity = AchievementRarity.Common,
            icon = "nutrition",
            progressKey = "pomodoros",
            progressTarget = 10,
            progressForms = Triple("помидор", "помидора", "помидоров"),
        ),
        Achievement(
            id = "first-done",
            section = AchievementSection.Plans,
            title = "Сделано!",
            hint = "Отметить первое дело в «Планах»",
            rarity = AchievementRarity.Common,
            icon = "task_alt",
            progressKey = "plans.done",
            place = AchievementPlace.Plans,
        ),
        Achievement(
            id = "first-memory",
            section = AchievementSection.Memory,
            title = "Первое воспоминание",
            hint = "Ассистент сохранил первое воспоминание",
            rarity = AchievementRarity.Common,
            icon = "neurology",
            progressKey = "memories",
            place = AchievementPlace.Memory,
        ),
        Achievement(
            id = "days-7",
            section = AchievementSection.App,
            title = "Неделя подряд",
            hint = "7 дней подряд в ZenmeRex",
            rarity = AchievementRarity.Common,
            icon = "local_fire_department",
            progressKey = "days.streak",
            progressTarget = 7,
            progressForms = Triple("день", "дня", "дней"),
        ),
    )

    /**
     * This must stay below all, which it reads during initialisation. It is built once, so lookups
     * never scan the list. If an id repeats, the later entry wins.
     */
    private val byId: Map<String, Achievement> = all.associateBy { it.id }

    /**
     * The match is exact and case-sensitive. An id that is not in the catalog gives null rather
     * than an error.
     */
    fun of(id: String): Achievement? = byId[id]
}
