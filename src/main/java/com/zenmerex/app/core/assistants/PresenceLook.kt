package com.zenmerex.app.core.assistants

/** Что рисовать и как вести помощника. */
data class PresenceLook(
    val form: PresenceLayout = PresenceLayout.Face,
    /** Множитель размера. */
    val scale: Float = 1f,
    val pillWay: PillWay = PillWay.Auto,
    /** Как помощник встаёт у кромки, см. [standing]. */
    val stand: PresenceStand = PresenceStand.Left,
    val shrink: Boolean = true,
    val backdrop: PresenceBackdrop = PresenceBackdrop.Light,
    /** Выбор наряда; сегодняшний — [outfitToday]. */
    val outfit: OutfitChoice = OutfitChoice.Season,
    val particles: Boolean = true,
    val noise: Boolean = true,
    val shown: Boolean = false,
    val othersWithNews: Boolean = true,
    val incoming: PresenceIncoming = PresenceIncoming.Agreed,
    /** Тихо до этой отметки времени, 0 — нет. */
    val quietUntil: Long = 0L,
    /** Тихо и ночью, см. [QuietNight]. */
    val quietNight: Boolean = false,
    /** Хранимый ключ аккаунта → ключ главного помощника на нём. */
    val mains: Map<String, String> = emptyMap(),
) {
    /** Тихо ли сейчас: по [quietUntil] или ночью при [quietNight]. */
    fun quiet(now: Long = System.currentTimeMillis()): Boolean =
        quietUntil > now || (quietNight && QuietNight.covers(now))

    /**
     * This is derived from the outfit choice on every call and is not stored in the look.
     */
    fun outfitToday(): Outfit? = Outfit.today(outfit)

    /**
     * When mainKey is null or matches no avatar key, the first assistant is used; the result is
     * null only for an empty list.
     */
    companion object {
        /** «Главный» аккаунта — или первый из его помощников. */
        fun who(all: List<Assistants.Assistant>, mainKey: String?): Assistants.Assistant? =
            all.firstOrNull { Assistants.avatarKey(it.session) == mainKey } ?: all.firstOrNull()
    }
}
