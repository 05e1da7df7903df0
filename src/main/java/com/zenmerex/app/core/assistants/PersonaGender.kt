package com.zenmerex.app.core.assistants

/** Grammar hints for an assistant's first-person creator voice. */
object PersonaGender {
    /** First-person forms an assistant uses about itself: (masculine, feminine). */
    private val pairs = listOf(
        "понял" to "поняла",
        "узнал" to "узнала",
        "запомнил" to "запомнила",
        "записал" to "записала",
        "сделал" to "сделала",
        "сказал" to "сказала",
        "проверил" to "проверила",
        "забыл" to "забыла",
        "нашёл" to "нашла",
        "посмотрел" to "посмотрела",
        "рад" to "рада",
        "готов" to "готова",
        "уверен" to "уверена",
        "согласен" to "согласна",
        "занят" to "занята"
    )

    /**
     * Letter lookarounds stop a form from matching inside a longer word, so «рад» is not found in
     * «радость».
     */
    private val masculine = Regex(
        "(?<![\\p{L}])(" + pairs.joinToString("|") { it.first } + ")(?![\\p{L}])",
        RegexOption.IGNORE_CASE
    )

    private val feminine = Regex(
        "(?<![\\p{L}])(" + pairs.joinToString("|") { it.second } + ")(?![\\p{L}])",
        RegexOption.IGNORE_CASE
    )

    /** A gender the description names outright; `null` when none or both are named. */
    fun declared(text: String): Gender? {
        // Stems, not whole words: «женщина», «женский» and «девушка» all count.
        val female = Regex("девушк|женщин|женск", RegexOption.IGNORE_CASE).containsMatchIn(text)
        val masc = Regex("парень|мужчин|мужск", RegexOption.IGNORE_CASE).containsMatchIn(text)
        return when {
            female && !masc -> Gender.Feminine
            masc && !female -> Gender.Masculine
            else -> null
        }
    }

    /** Soft writer warning for gender-mixed creator text. `null` when unremarkable. A character whose
     *  description **declares** a gender is strict; a gender-neutral one is warned only while both
     *  genders appear. Quoted words after «не» are ignored. */
    fun warning(text: String): String? {
        // Removes one quoted word after «не», as in не «понял», so a form named as one to avoid is
        // not counted.
        val stripped = Regex("(?<![\\p{L}])не\\s+[«\"„]\\s*\\p{L}+\\s*[»\"“]", RegexOption.IGNORE_CASE).replace(text, " ")
        // distinct compares the matched text as written, so «Понял» and «понял» are listed
        // separately.
        val masc = masculine.findAll(stripped).map { it.value }.distinct().toList()
        val fem = feminine.findAll(stripped).map { it.value }.distinct().toList()
        // The gender is read from the stripped text, so a word inside a removed quote does not
        // decide it.
        val offenders = when (declared(stripped)) {
            Gender.Feminine -> masc
            Gender.Masculine -> fem
            null -> if (masc.isNotEmpty() && fem.isNotEmpty()) masc + fem else emptyList()
        }
        if (offenders.isEmpty()) return null
        // At most three forms are listed; in mixed text the masculine ones come first.
        val list = offenders.take(3).joinToString(", ") { "«$it»" }
        // Same input as above, so this picks the same branch that chose the offenders.
        return when (declared(stripped)) {
            Gender.Feminine -> "В описании ассистентки есть мужские формы: $list. Лучше поправить — она будет говорить о себе так же."
            Gender.Masculine -> "В описании ассистента есть женские формы: $list. Лучше поправить — он будет говорить о себе так же."
            null -> "В описании смешан род: $list. Лучше выбрать один — ассистент говорит о себе так же, как написано здесь."
        }
    }

    enum class Gender { Feminine, Masculine }
}
