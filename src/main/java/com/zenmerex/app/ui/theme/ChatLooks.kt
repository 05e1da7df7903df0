/*
 * Converts a ChatLook to and from a JSON object and its string form. encode writes the wallpaper
 * fields and outgoing colors through toJson; decode parses the string with HJson and passes the
 * element to fromJson. Reading is lenient: missing, mistyped or unparsable fields fall back to
 * defaults instead of failing.
 */
package com.zenmerex.app.ui.theme

import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Сериализация стиля чата в JSON и строку. */
object ChatLooks {

    private fun colorsJson(list: List<Long>) = JsonArray(list.map { JsonPrimitive(it) })
    /**
     * Null or non-array input gives an empty list; entries that are not integer primitives are
     * skipped, so [1, "x", 3] yields [1, 3].
     */
    private fun colorsOf(e: JsonElement?): List<Long> =
        (e as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() } ?: emptyList()

    fun toJson(look: ChatLook): JsonObject {
        val w = look.wallpaper
        return buildJsonObject {
            put("kind", JsonPrimitive(w.kind.name))
            put("colors", colorsJson(w.colors))
            w.pattern?.let { put("pattern", JsonPrimitive(it)) }
            w.image?.let { put("image", JsonPrimitive(it)) }
            put("intensity", JsonPrimitive(w.intensity))
            put("dim", JsonPrimitive(w.dim))
            // Zero blur and empty back are left out; fromJson reads their absence back as 0 and an
            // empty list.
            if (w.blur > 0f) put("blur", JsonPrimitive(w.blur))
            if (w.back.isNotEmpty()) put("back", colorsJson(w.back))
            put("out", colorsJson(look.outColors))
        }
    }

    fun fromJson(e: JsonElement?): ChatLook {
        val o = e as? JsonObject ?: return ChatLook()
        fun str(k: String) = (o[k] as? JsonPrimitive)?.content
        // An unknown or missing kind falls back to Plain, and blur is clamped, so 1.5 becomes 1.
        val wallpaper = Wallpaper(
            kind = runCatching { Wallpaper.Kind.valueOf(str("kind") ?: "Plain") }.getOrDefault(Wallpaper.Kind.Plain),
            colors = colorsOf(o["colors"]),
            pattern = str("pattern"),
            image = str("image"),
            intensity = str("intensity")?.toFloatOrNull() ?: 0.5f,
            dim = str("dim")?.toFloatOrNull() ?: 0f,
            blur = (str("blur")?.toFloatOrNull() ?: 0f).coerceIn(0f, 1f),
            back = colorsOf(o["back"]),
        )
        return ChatLook(wallpaper, outColors = colorsOf(o["out"]))
    }

    fun encode(look: ChatLook): String = toJson(look).toString()
    /**
     * Null input or any parse failure yields a default ChatLook.
     */
    fun decode(s: String?): ChatLook =
        if (s == null) ChatLook() else runCatching { fromJson(HJson.parseToJsonElement(s)) }.getOrElse { ChatLook() }
}
