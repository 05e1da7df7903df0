package com.zenmerex.app.core.movies

import com.zenmerex.app.core.crypto.Crypto

/**
 * “Уже видели” — фильмы, которые пользователь уже смотрел: их не предлагают снова. Записи
 * хранятся в разделённом KV-хранилище ([MoviePassKind]).
 *
 * Это не разовое отсечение: у каждого фильма свой срок паузы, и после паузы он снова становится
 * пригодным к показу (пауза не длиннее года).
 * [count] — сколько раз его отсмотрели: каждое следующее обращение удлиняет паузу в четыре раза.
 */
data class MoviePass(
    val key: String,
    val at: Long,
    /** Время последнего изменения записи — для слияния ([MoviePassKind.merge]). */
    val updatedAt: Long,
    /** Сколько раз его отсмотрели. Старые записи читаются как 1 — один просмотр, прежняя пауза. */
    val count: Int = 1,
) {
    /** Стабильный ключ записи — производный от фильма, чтобы слившиеся правила сошлись. */
    val id: String get() = idOf(key)

    /**
     * Всё ещё ли пауза. Для выбранного фильма ([chosen]) пауза берётся как после одного просмотра.
     */
    fun hides(now: Long, chosen: Boolean = false): Boolean =
        now - at < pause(if (chosen) 1 else count)

    /**
     * Example: count 5 gives 3·4⁴ = 768 days, which is clipped to 365.
     */
    companion object {
        /** Базовая пауза после первого просмотра — три дня. */
        const val BASE_MS: Long = 3L * 86_400_000L

        /** Потолок паузы — год, и дальше он не растёт, сколько бы раз фильм ни смотрели. */
        const val LONGEST_MS: Long = 365L * 86_400_000L

        /**
         * Пауза после [count] просмотров: один — три дня, два — двенадцать, три — 48, четыре —
         * 192, пять и больше — год.
         */
        fun pause(count: Int): Long {
            // A count of zero or below is treated as one view. Steps stop at eight, though the
            // year cap is already reached at count five.
            val steps = (count - 1).coerceIn(0, 8)
            var ms = BASE_MS
            // Capping at every step keeps ms within a year, so multiplying by four can never
            // overflow Long.
            repeat(steps) { ms = minOf(LONGEST_MS, ms * 4) }
            return ms
        }

        /** Стабильный id правила по ключу фильма: первые 16 байт SHA-256 в виде 32 hex-символов. */
        fun idOf(key: String): String = Crypto.sha256(key.encodeToByteArray())
            .take(16)
            .joinToString("") { it.toInt().and(0xFF).toString(16).padStart(2, '0') }
    }
}
