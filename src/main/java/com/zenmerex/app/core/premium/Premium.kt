package com.zenmerex.app.core.premium

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.text.ruDay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement

/**
 * Premium: разбор состояния премиума, бейджей, категорий наград и аккаунтов
 * из JSON, плюс подписи бейджей, собранные по ходу разбора.
 */
object Premium {
    const val FIRST_TESTER = "first-tester"

    /** Префикс id бейджа в profile.badges. */
    private const val PROFILE_PREFIX = "zenmerex:"

    /** Цвета наград с русскими названиями. */
    val COLORS: List<Pair<String, String>> = listOf(
        "gold" to "Золотой",
        "red" to "Красный",
        "blue" to "Синий",
        "green" to "Зелёный",
        "violet" to "Фиолетовый",
        "grey" to "Серый",
    )

    const val LABEL_MAX = 24

    data class State(
        val premium: Boolean = false,
        val forever: Boolean = false,
        val until: Long? = null,
        val badge: String? = null,
        val viaOwner: Boolean = false,
        val admin: Boolean = false,
    ) {
        /** Активен: premium есть, а срок либо не задан, либо ещё не истёк. */
        fun active(now: Long): Boolean =
            premium && (until == null || until > now)
    }

    /**
     * Inactive at any time, since premium is false.
     */
    val NONE = State()

    /** Цвет из бейджа вида `color:id`; если цвета нет или он неизвестен — gold. */
    fun colorOf(badge: String?): String {
        // A badge without ':' such as first-tester gives gold; "red:x" gives red; an unknown color
        // such as "pink:x" gives gold.
        val color = badge?.takeIf { ':' in it }?.substringBefore(':') ?: return "gold"
        return if (COLORS.any { it.first == color }) color else "gold"
    }

    /**
     * Строит состояние из premium-блока и попутно запоминает подпись бейджа.
     * `admin` — запасное значение, если в блоке нет признака.
     */
    fun parse(e: JsonElement?, admin: Boolean = false): State = State(
        premium = e["premium"]?.getBool() == true,
        forever = e["forever"]?.getBool() == true,
        until = e["until"]?.getLong(),
        badge = e["badge"]?.getStr()?.takeIf { it.isNotBlank() }
            ?.also { noteLabel(it, e["badgeLabel"]?.getStr()) },
        viaOwner = e["via"]?.getStr() != null,
        admin = e["admin"]?.getBool() ?: admin,
    )

    /** Бейджи из profile.badges с префиксом `zenmerex:`; попутно запоминает их подписи. */
    fun badgesOf(profile: JsonElement?): List<String> =
        profile["badges"]?.getArr().orEmpty().mapNotNull { b ->
            b["id"]?.getStr()?.takeIf { it.startsWith(PROFILE_PREFIX) }
                ?.removePrefix(PROFILE_PREFIX)
                ?.also { noteLabel(it, b["label"]?.getStr()) }
        }

    /** Подписи бейджей, собранные при разборе. */
    private val _labels = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Read-only view; entries are added or replaced, never removed.
     */
    val labels: StateFlow<Map<String, String>> = _labels

    private fun noteLabel(badge: String?, label: String?) {
        // Blank labels are never stored, so a known label is never erased by a blank one; an equal
        // label skips the update and emits nothing.
        if (badge != null && !label.isNullOrBlank() && _labels.value[badge] != label)
            _labels.update { it + (badge to label) }
    }

    /** Подпись бейджа по id — из известных подписей, для first-tester есть запасная. */
    fun badgeLabel(id: String?, known: Map<String, String> = _labels.value): String? =
        id?.let { known[it] } ?: if (id == FIRST_TESTER) "тестер" else null

    /** Запись каталога категорий наград; без id — null. */
    fun parseCategory(e: JsonElement?): Category? {
        val id = e["id"]?.getStr() ?: return null
        return Category(
            id = id,
            label = e["label"]?.getStr().orEmpty(),
            color = e["color"]?.getStr() ?: "gold",
            people = e["people"]?.getLong()?.toInt() ?: 0,
        )
    }

    /**
     * Бейдж категории: для золотой `first-tester` — сам `first-tester`,
     * для любой другой — `color:id`. Попутно запоминает подпись.
     */
    fun badgeOf(category: Category): String {
        // Only a gold first-tester keeps the bare id; any other color gives "red:first-tester" and
        // the like.
        val badge =
            if (category.id == FIRST_TESTER && category.color == "gold") FIRST_TESTER
            else "${category.color}:${category.id}"
        noteLabel(badge, category.label)
        return badge
    }

    /** Последний день действия (включительно): `until` — момент окончания. */
    fun lastDay(until: Long, now: Long): String = day(until - 1, now)

    /** Короткая подпись даты. */
    fun day(at: Long, now: Long): String = ruDay(at, now)

    /** Категория наград. */
    data class Category(
        val id: String,
        val label: String,
        val color: String,
        val people: Int,
    )

    data class Account(
        val id: String,
        val username: String?,
        val firstName: String?,
        val lastName: String?,
        val createdAt: Long,
        val assistants: Int,
        val state: State,
        val revokedAt: Long?,
        /** Бейдж категории выдачи вида `color:id`. */
        val category: String? = null,
    ) {
        /** Имя и фамилия; если они пусты — «@username» или «Без имени». */
        val name: String
            get() {
                val full = listOfNotNull(firstName?.takeIf { it.isNotBlank() }, lastName?.takeIf { it.isNotBlank() }).joinToString(" ")
                // Blank first and last names are dropped before joining, so both blank falls back
                // to the username.
                return full.ifBlank { username?.let { "@$it" } ?: "Без имени" }
            }

        /** «@nick» — когда username непустой. */
        val handle: String? get() = username?.takeIf { it.isNotBlank() }?.let { "@$it" }
    }

    /** Разбор одной записи аккаунта; без id — null. */
    fun parseAccount(e: JsonElement?): Account? {
        // An entry without id is dropped; the premium block is parsed with admin false.
        val id = e["id"]?.getStr() ?: return null
        return Account(
            id = id,
            username = e["username"]?.getStr(),
            firstName = e["firstName"]?.getStr(),
            lastName = e["lastName"]?.getStr(),
            createdAt = e["createdAt"]?.getLong() ?: 0,
            assistants = e["assistants"]?.getLong()?.toInt() ?: 0,
            state = parse(e["premium"]),
            revokedAt = e["grant"]?.get("revokedAt")?.getLong(),
            category = e["grant"]?.get("badge")?.getStr()?.takeIf { it.isNotBlank() },
        )
    }

    /** Краткая подпись для списка. */
    fun summary(state: State?, now: Long): String? = when {
        state == null -> null
        // Any inactive state, including premium false, shows "Скоро"; forever is checked next, so
        // a forever state that has a future until still reads "Навсегда".
        !state.active(now) -> "Скоро"
        state.forever -> "Навсегда"
        state.until != null -> "До ${lastDay(state.until, now)}"
        else -> "Навсегда"
    }
}
