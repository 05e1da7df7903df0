package com.zenmerex.app.core.text

/**
 * The Russian word form for [n]: [one] for 1, 21, 101 …; [few] for 2–4, 22–24 …; [many] for
 * 0, 5–20, 25–30 … and every number ending in 11–14.
 */
fun ruPlural(n: Long, one: String, few: String, many: String): String {
    val abs = if (n < 0) -n else n
    val last = abs % 10
    val lastTwo = abs % 100
    return when {
        lastTwo in 11..14 -> many
        last == 1L -> one
        last in 2..4 -> few
        else -> many
    }
}

fun ruPlural(n: Int, one: String, few: String, many: String): String = ruPlural(n.toLong(), one, few, many)

@JvmName("ruPluralOf")
fun Int.ruPlural(one: String, few: String, many: String): String = ruPlural(toLong(), one, few, many)

/** [n] with its thousands split by a no-break space, as Russian text writes them: 12 345. */
fun ruThousands(n: Long): String {
    val digits = if (n < 0) (-n).toString() else n.toString()
    val grouped = digits.reversed().chunked(3).joinToString("\u00A0").reversed()
    return if (n < 0) "-$grouped" else grouped
}

fun Int.ruThousands(): String = ruThousands(toLong())
