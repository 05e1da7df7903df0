package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.ui.common.WebScene
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.roundToInt

/**
 * Данные для three.js-аватара: имя модели, адрес страницы и разбор её состояния.
 * Общий JS-протокол вынесен в [WebScene].
 */
object Avatar3d {
    /** Страница three.js-аватара. */
    const val PAGE = "avatar3d"

    /** Модель по умолчанию. */
    const val MODEL = "models/coral.glb"

    /** JS: вернуть аватар в исходное состояние. */
    const val RESET_SCRIPT = "window.avatar&&window.avatar.reset()"

    /** URL страницы аватара с адресом модели, фоном и страницей; собирается в [WebScene.pageUrl]. */
    fun pageUrl(model: String, bg: String? = null, page: String? = null): String =
        WebScene.pageUrl(PAGE, listOf("model" to model, "bg" to bg, "page" to page))

    /** JS-вызов «сыграть один клип». */
    fun playScript(clip: String): String = WebScene.call("avatar", "play", JsonPrimitive(clip))

    /**
     * JS-вызов взгляда аватара в точку (dx, dy). `(null, null)` — снять взгляд.
     * Координаты округляем до целых.
     */
    fun lookScript(dx: Float?, dy: Float?): String =
        if (dx == null || dy == null) "window.avatar&&window.avatar.look(null,null)"
        else "window.avatar&&window.avatar.look(${dx.roundToInt()},${dy.roundToInt()})"

    /** Снимок состояния аватара. */
    data class State(
        /** Все клипы модели. */
        val clips: List<String>,
        /** Текущий клип (null — нет данных). */
        val current: String?,
        /** Клип покоя. */
        val idle: String?,
        /** Клип покоя включён. */
        val idleOn: Boolean,
        /** Версия WebGL; null — нет данных. */
        val gl: String? = null,
        /** Число отрисованных кадров. */
        val frames: Long = 0,
        /** Размер canvas. */
        val size: String? = null,
        /** Модель поддерживает управление взглядом. */
        val looks: Boolean = false,
    ) {
        /** Однострочная сводка (null — нет данных о WebGL). */
        val info: String? get() {
            // Without a WebGL version there is no summary at all, even when the frame count or
            // size are known.
            val g = gl ?: return null
            // A null size is dropped, but the frame count always appears, even 0. For example, gl
            // "2", frames 120 and size "300x400" give "WebGL: 2 · кадров 120 · 300x400".
            return listOfNotNull("WebGL: $g", "кадров $frames", size).joinToString(" · ")
        }
    }

    /**
     * Разбирает JSON-снимок состояния аватара: `{clips,current,idle,idleOn,gl,frames,size,looks}`.
     * Отсутствующие поля → пустой список/null/false/0.
     */
    fun parseState(e: JsonElement): State {
        // Only entries that getStr reads as strings are kept, so a bad item shrinks the list
        // instead of failing the parse.
        val clips = (getArr(get(e, "clips")) ?: emptyList()).mapNotNull { getStr(it) }
        // Each field falls back on its own, so a partial snapshot still yields a State. Only
        // idleOn, frames and looks get non-null defaults.
        return State(
            clips = clips,
            current = getStr(get(e, "current")),
            idle = getStr(get(e, "idle")),
            idleOn = getBool(get(e, "idleOn")) ?: false,
            gl = getStr(get(e, "gl")),
            frames = getLong(get(e, "frames")) ?: 0L,
            size = getStr(get(e, "size")),
            looks = getBool(get(e, "looks")) ?: false,
        )
    }

    /**
     * Человекопонятное имя клипа для UI по его ключу. Для известных ключей — по-русски,
     * для остальных — ключ с пробелами вместо подчёркиваний.
     */
    fun clipTitle(name: String): String = when (name.lowercase()) {
        "idle_breath" -> "Дыхание"
        "blink" -> "Моргание"
        "breath" -> "Дыхание"
        "joy" -> "Радость"
        "thinking" -> "Задумчивость"
        "surprised" -> "Удивление"
        "neutral" -> "Нейтральная"
        "breathing" -> "Дыхание"
        "care" -> "Забота"
        "caring" -> "Забота"
        "happy" -> "Радость"
        "surprise" -> "Удивление"
        "sad" -> "Грусть"
        "sadness" -> "Грусть"
        "think" -> "Задумчивость"
        "idle" -> "Дыхание"
        else -> name.replace('_', ' ')
    }
}
