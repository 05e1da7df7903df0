package com.zenmerex.app.core.movies

/**
 * Жанр — по корням слов из [FoundMovie.genres].
 *
 * Совпадение по подстроке без учёта регистра, поэтому поиск по «мульт»
 * ловит и «мультфильм», и «мультсериал». Жанр не взаимоисключающий:
 * «мультфильм, комедия» попадёт и в анимацию, и в комедию.
 */
enum class MovieGenre(
    val title: String,
    /** Корни искомого слова — нижним регистром, по [contains] на жанре фильма. */
    private val roots: List<String>,
    /** Стоп-корни: зацепили — жанра нет. Для «Драмы» тут мелодрама. */
    private val not: List<String> = emptyList(),
) {
    Animation("Мультфильмы", listOf("мульт", "анимац", "аниме")),
    Comedy("Комедия", listOf("комед", "пародия", "ситком")),
    /**
     * «путешествиях во времени» is a whole phrase, so only that exact wording matches.
     */
    SciFi("Фантастика", listOf("фантаст", "антиутоп", "постапокалипт", "киберпанк", "путешествиях во времени", "кайдзю")),
    Fantasy("Фэнтези", listOf("фэнтез", "сказк")),
    Adventure("Приключения", listOf("приключен", "пират", "сокровищ", "плаща и шпаги", "выживани")),
    Action("Боевик", listOf("боевик", "боевых искусств", "экшен", "шпион")),
    Thriller("Триллер", listOf("триллер")),
    Detective("Детектив", listOf("детектив", "тайна")),
    Crime("Криминал", listOf("криминал", "нуар", "ограблен", "гангстер", "тюрем")),
    Horror("Ужасы", listOf("ужас", "слэшер", "сплэттер", "зомби", "вампир", "привидени", "монстр")),
    /**
     * «мелодрам» contains «драм», so this stop-root keeps melodramas out of Drama and leaves them
     * to Romance.
     */
    Drama("Драма", listOf("драм"), not = listOf("мелодрам")),
    Romance("Мелодрама", listOf("мелодрам", "романтич")),
    Family("Семейное", listOf("семейн", "детск", "рождеств")),
    War("Военное", listOf("военн")),
    History("Историческое", listOf("историч", "пеплум", "средневеков", "костюмирован")),
    Biography("Биография", listOf("биограф")),
    Music("Музыка", listOf("музыкал", "мюзикл")),
    Sport("Спорт", listOf("спорт", "бокс")),
    Western("Вестерн", listOf("вестерн")),
    Documentary("Документальное", listOf("документ"));

    /** Несёт ли один жанр искомое значение. Регистр и окончание не мешают. */
    fun has(label: String): Boolean {
        val s = label.lowercase()
        // A label counts only if some root occurs in it and no stop-root does. Both checks run
        // against the lowercased label.
        return roots.any { s.contains(it) } && not.none { s.contains(it) }
    }

    /** Несёт ли фильм — по списку жанров поиска «жанр, жанр». */
    fun of(film: FoundMovie): Boolean =
        film.genres?.split(", ")?.any { has(it) } == true

    companion object {
        /**
         * Looks up the enum constant name, not the title; a null or unknown name gives null.
         */
        fun of(name: String?): MovieGenre? = entries.firstOrNull { it.name == name }
    }
}
