/*
 * Turns a JSON catalog of speech engines into Model records with their setting descriptions and
 * current values, builds request payloads for picking a model or changing its settings, and
 * formats short Russian status lines. parseModels walks the array and hands each "params" entry to
 * parseParam; entries missing required fields are dropped instead of failing the whole parse.
 * visibleParams and stateLine are recomputed on every read from a Model's state, progress counters
 * and values. Number formatting uses the Russian locale, so decimals print with a comma.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import java.util.Locale

/**
 * Модели движковой панели: каталог движков,
 * описания параметров, текущие значения.
 */
object MachineModels {

    /**
     * Describes one setting. whenKey and whenValue make it depend on another setting's value, and
     * options holds value-to-label pairs.
     */
    data class Param(
        val key: String,
        val kind: String,
        val label: String,
        val hint: String,
        val default: JsonPrimitive,
        val min: Double? = null,
        val max: Double? = null,
        val step: Double? = null,
        val options: List<Pair<String, String>> = emptyList(),
        val maxLength: Int? = null,
        val whenKey: String? = null,
        val whenValue: JsonPrimitive? = null,
    )

    /**
     * Parsed from the "state" string; an unknown or missing value becomes Absent.
     */
    enum class State { Ready, Absent, Installing, Failed, Unavailable }

    data class Model(
        val id: String,
        val kind: String,            // stt | tts
        val name: String,
        val note: String,
        val state: State,
        val done: Long = 0,
        val total: Long = 0,
        val error: String? = null,
        val params: List<Param> = emptyList(),
        val values: Map<String, JsonPrimitive> = emptyMap(),
    ) {
        /** Параметры, видимые при текущих значениях (условная доступность). */
        val visibleParams: List<Param>
            get() = params.filter { p ->
                p.whenKey == null || values[p.whenKey] == p.whenValue
            }

        /**
         * Percent uses integer division and shr 20 turns bytes into whole megabytes. For example,
         * done=52428800 and total=104857600 give ": 50 % (50 из 100 МБ)". When total is 0 the
         * ellipsis is shown, which avoids dividing by zero.
         */
        val stateLine: String
            get() = when (state) {
                State.Ready -> note
                State.Absent -> "$note · скачается при выборе"
                State.Installing -> "Скачивается" + if (total > 0) {
                    ": ${100 * done / total} % (${done shr 20} из ${total shr 20} МБ)"
                } else "…"
                // Failed and Unavailable show the error text from the catalog when it is present.
                State.Failed -> error ?: "Не удалось установить"
                State.Unavailable -> error ?: "Недоступна на этом компьютере"
            }
    }

    /**
     * A null or non-array input yields an empty list, and elements without a string id are
     * skipped. A missing kind defaults to "tts" and a missing name falls back to id.
     */
    fun parseModels(r: JsonElement?): List<Model> = (getArr(r) ?: emptyList()).mapNotNull { e ->
        val id = getStr(get(e, "id")) ?: return@mapNotNull null
        // Non-primitive entries in "values", such as objects or arrays, are dropped. Progress
        // counters default to 0.
        Model(
            id = id,
            kind = getStr(get(e, "kind")) ?: "tts",
            name = getStr(get(e, "name")) ?: id,
            note = getStr(get(e, "note")) ?: "",
            state = when (getStr(get(e, "state"))) {
                "ready" -> State.Ready
                "installing" -> State.Installing
                "failed" -> State.Failed
                "unavailable" -> State.Unavailable
                else -> State.Absent
            },
            done = getLong(get(get(e, "progress"), "done")) ?: 0,
            total = getLong(get(get(e, "progress"), "total")) ?: 0,
            error = getStr(get(e, "error")),
            params = (getArr(get(e, "params")) ?: emptyList()).mapNotNull(::parseParam),
            values = (get(e, "values") as? JsonObject)?.entries
                ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.let { k to it } }?.toMap()
                ?: emptyMap(),
        )
    }

    /**
     * Returns null when key, a primitive default or kind is missing; the return inside the kind
     * argument abandons the whole Param. label falls back to key.
     */
    fun parseParam(p: JsonElement): Param? {
        val key = getStr(get(p, "key")) ?: return null
        val default = get(p, "default") as? JsonPrimitive ?: return null
        // whenKey and whenValue come from this optional "when" object. A Param with a null whenKey
        // is always visible in visibleParams.
        val cond = get(p, "when")
        return Param(
            key = key,
            kind = getStr(get(p, "kind")) ?: return null,
            label = getStr(get(p, "label")) ?: key,
            hint = getStr(get(p, "hint")) ?: "",
            default = default,
            min = (get(p, "min") as? JsonPrimitive)?.doubleOrNull,
            max = (get(p, "max") as? JsonPrimitive)?.doubleOrNull,
            step = (get(p, "step") as? JsonPrimitive)?.doubleOrNull,
            options = (getArr(get(p, "options")) ?: emptyList()).mapNotNull { o ->
                val v = getStr(get(o, "value")) ?: return@mapNotNull null
                // Options without a string value are skipped, and an option without a label shows
                // its value.
                v to (getStr(get(o, "label")) ?: v)
            },
            maxLength = getLong(get(p, "maxLength"))?.toInt(),
            whenKey = getStr(get(cond, "key")),
            whenValue = get(cond, "value") as? JsonPrimitive,
        )
    }

    /**
     * Payload that selects the model by id.
     */
    fun pickParams(model: String): JsonElement = jsonOf("model" to model)

    /**
     * With reset the payload carries only "reset": true. Otherwise it carries "values", sending an
     * empty object when values is null.
     */
    fun knobsParams(
        model: String?,
        values: JsonObject?,
        reset: Boolean,
    ): JsonElement = if (reset) jsonOf("model" to model, "reset" to true)
    else jsonOf("model" to model, "values" to (values ?: JsonObject(emptyMap())))

    /** Короткая подпись числового параметра для текущего значения шкалы. */
    fun numberText(p: Param, v: Double): String {
        // A missing step counts as 1.0. Steps of 1 or more truncate toward zero, so 3.7 gives "3".
        // Smaller steps print two decimals and then trim trailing zeros and comma: 0.5 gives
        // "0,50" then "0,5", and 10.0 gives "10,00" then "10".
        val step = p.step ?: 1.0
        return if (step >= 1.0) v.toLong().toString()
        else String.format(java.util.Locale.forLanguageTag("ru"), "%.2f", v)
            .trimEnd('0').trimEnd(',')
    }

    /** Значение параметра как число, флаг или текст. */
    fun number(v: JsonPrimitive?): Double? = v?.doubleOrNull
    /**
     * text returns content only for string primitives, so a number or boolean yields null.
     */
    fun bool(v: JsonPrimitive?): Boolean? = v?.booleanOrNull
    fun text(v: JsonPrimitive?): String? =
        v?.takeIf { it.isString }?.content

    /** Факт распознанной реплики — одной строкой, тех-детали вслед. */
    fun heardLine(name: String?, sinceMs: Long?, ms: Long?, fellBack: Boolean): String {
        // The fallback marker is added only when a name exists. Null parts are omitted, and
        // seconds get one decimal: sinceMs=1200 gives "текст через 1,2 с".
        val engine = if (name != null && fellBack) "$name (запасной)" else name
        return listOfNotNull(
            engine,
            sinceMs?.let { "текст через ${String.format(Locale.forLanguageTag("ru"), "%.1f", it / 1000.0)} с" },
            ms?.let { "распознавание ${String.format(Locale.forLanguageTag("ru"), "%.1f", it / 1000.0)} с" },
        ).joinToString(" · ")
    }

    /** Короткая строка скорости синтеза. */
    fun metricsLine(name: String?, firstMs: Long?, rtf: Double?): String =
        listOfNotNull(
            name,
            firstMs?.let { "первый звук ${String.format(Locale.forLanguageTag("ru"), "%.1f", it / 1000.0)} с" },
            rtf?.takeIf { it > 0 }?.let {
                // A null or non-positive rtf is omitted. rtf=0.25 gives "×4,0 быстрее речи" and
                // rtf=2 gives "×2,0 медленнее речи"; exactly 1 counts as faster.
                if (1 / it >= 1) "×${String.format(Locale.forLanguageTag("ru"), "%.1f", 1 / it)} быстрее речи"
                else "×${String.format(Locale.forLanguageTag("ru"), "%.1f", it)} медленнее речи"
            },
        ).joinToString(" · ")
}
