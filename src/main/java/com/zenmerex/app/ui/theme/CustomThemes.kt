/*
 * Converts custom themes to and from two JSON strings. toJson writes the base array, and the
 * one-argument fromJson reads it back. extrasJson writes a sidecar object keyed by theme id, and
 * the two-argument fromJson merges it onto the decoded base themes. On save, every theme passes
 * through forOlder, and its looks lose their backdrop ids. On load, each base record passes
 * through fromOlder before extras are applied. Decoders fall back to defaults field by field, so
 * backdrop ids and the look style survive a round trip only when both strings are stored and
 * passed back together.
 */
package com.zenmerex.app.ui.theme

import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.ui.common.GlassKind
import com.zenmerex.app.ui.common.GlassMode
import com.zenmerex.app.ui.common.GlassPrefs
import com.zenmerex.app.ui.common.GlassZone
import com.zenmerex.app.ui.common.GlassZones
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Serialises custom themes to JSON and back.
 *
 * A theme's `ThemeChoice.brand` may name one of [TelegramThemes.brands]: [forOlder] writes that
 * palette's accent/onAccent as explicit overrides on save, and [fromOlder] drops overrides that
 * equal the palette again on load.
 */
object CustomThemes {
    /**
     * Existing overrides win: if Accent is already overridden, only OnAccent is filled from the
     * palette. An unknown brand returns the choice untouched.
     */
    private fun ThemeChoice.forOlder(): ThemeChoice {
        val palette = TelegramThemes.brands.find { it.id == brand } ?: return this
        val ovr = overrides.toMutableMap()
        if (TokenKey.Accent !in ovr) ovr[TokenKey.Accent] = palette.light to palette.dark
        if (TokenKey.OnAccent !in ovr) ovr[TokenKey.OnAccent] = palette.onLight to palette.onDark
        return copy(overrides = ovr)
    }

    /**
     * Only exact pair matches are dropped, so a user override that happens to equal the palette
     * colours is removed as well and reads back as no override.
     */
    private fun ThemeChoice.fromOlder(): ThemeChoice {
        val palette = TelegramThemes.brands.find { it.id == brand } ?: return this
        val ovr = overrides
            .filterNot { (k, v) -> k == TokenKey.Accent && v == (palette.light to palette.dark) }
            .filterNot { (k, v) -> k == TokenKey.OnAccent && v == (palette.onLight to palette.onDark) }
        return copy(overrides = ovr)
    }

    // ── Style (font + user glass + assistant-bubble mode) serialisation ──
    private fun GlassPrefs.glassJson() = buildJsonObject {
        // The keys "edge" and "shine" differ from the property names refraction and highlights,
        // and glassOf must read the same keys.
        put("mode", mode.name); put("kind", kind.name)
        put("opacity", opacity); put("frost", frost); put("edge", refraction)
        put("bend", bend); put("shine", highlights); put("dispersion", dispersion)
    }
    private fun JsonElement?.glassOf(): GlassPrefs {
        // A missing or non-object element yields an all-default GlassPrefs.
        val o = this as? JsonObject ?: return GlassPrefs()
        val d = GlassPrefs()
        // Any missing, non-numeric or null value falls back per field: "0.4" gives 0.4f, while
        // "abc" or a JSON null gives the default.
        fun f(k: String, dv: Float) = (o[k] as? JsonPrimitive)?.content?.toFloatOrNull() ?: dv
        return GlassPrefs(
            mode = runCatching { GlassMode.valueOf(o["mode"]!!.jsonPrimitive.content) }.getOrDefault(d.mode),
            kind = runCatching { GlassKind.valueOf(o["kind"]!!.jsonPrimitive.content) }.getOrDefault(d.kind),
            opacity = f("opacity", d.opacity), frost = f("frost", d.frost),
            refraction = f("edge", d.refraction), bend = f("bend", d.bend),
            highlights = f("shine", d.highlights), dispersion = f("dispersion", d.dispersion),
        )
    }
    private fun ThemeStyle.styleJson() = buildJsonObject {
        // styleOf must read these same keys back.
        put("font", font); put("agentBubbles", agentBubbles)
        put("glass", glass.glassJson()); put("bubbleGlass", bubbleGlass.glassJson())
        // Per-zone glass, only written when some zone has its own prefs.
        if (glassZones.own.isNotEmpty()) put("glassZones", buildJsonObject {
            glassZones.own.forEach { (z, g) -> put(z.name, g.glassJson()) }
        })
    }
    private fun JsonElement?.styleOf(): ThemeStyle? {
        // Returning null lets callers keep a style they already have.
        val o = this as? JsonObject ?: return null
        // Only names of GlassZone entries are read, so unknown zone keys are ignored. A missing
        // object gives empty zones.
        val zones = (o["glassZones"] as? JsonObject)?.let { zi ->
            GlassZones(GlassZone.entries.mapNotNull { z -> zi[z.name]?.let { z to it.glassOf() } }.toMap())
        } ?: GlassZones()
        // A missing font reads as "inter". agentBubbles accepts only "true" or "false" and
        // otherwise reads as true.
        return ThemeStyle(
            font = (o["font"] as? JsonPrimitive)?.content ?: "inter",
            agentBubbles = (o["agentBubbles"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull() ?: true,
            glass = o["glass"].glassOf(),
            bubbleGlass = o["bubbleGlass"].glassOf(),
            glassZones = zones,
        )
    }

    /**
     * forOlder is applied to copies, so the caller's list is not changed. Each override is written
     * as a two-element array, with JsonNull for an absent side, which fromJson decodes back to
     * null.
     */
    fun toJson(list: List<CustomTheme>): String =
        hJson.encodeToString(JsonElement.serializer(), JsonArray(list.map { it.copy(choice = it.choice.forOlder()) }.map { t ->
            buildJsonObject {
                put("id", t.id); put("name", t.name)
                put("light", t.choice.light); put("dark", t.choice.dark)
                put("brand", t.choice.brand)
                put("lookLight", ChatLooks.toJson(t.choice.lookLight.withoutBack()))
                put("lookDark", ChatLooks.toJson(t.choice.lookDark.withoutBack()))
                put("direction", t.choice.direction.name)
                // The flag is written only when true, which matches the reader's false default.
                if (t.choice.dynamic) put("dynamic", true)
                put("overrides", buildJsonObject {
                    t.choice.overrides.forEach { (k, v) ->
                        put(k.name, JsonArray(listOf(v.first?.let { JsonPrimitive(it) } ?: JsonNull, v.second?.let { JsonPrimitive(it) } ?: JsonNull)))
                    }
                })
            }
        }))

    // Backdrop ids are kept out of the base record and carried in the sidecar
    // written by [extrasJson] and read back by [fromJson] below.

    /** Strip backdrop ids before the look is embedded in the base record. */
    private fun ChatLook.withoutBack(): ChatLook =
        if (wallpaper.back.isEmpty()) this else copy(wallpaper = wallpaper.copy(back = emptyList()))

    /**
     * Sidecar JSON mapping custom-theme id → extras that are not in the base
     * [toJson] record: the full look style ([ThemeStyle]) and the light/dark
     * backdrop ids. Every theme gets an entry.
     */
    fun extrasJson(list: List<CustomTheme>): String = buildJsonObject {
        // A theme with no style and no backdrops still gets an entry, with empty backLight and
        // backDark arrays.
        list.forEach { t ->
            put(t.id, buildJsonObject {
                t.choice.style?.let { put("style", it.styleJson()) }
                put("backLight", JsonArray(t.choice.lookLight.wallpaper.back.map { JsonPrimitive(it) }))
                put("backDark", JsonArray(t.choice.lookDark.wallpaper.back.map { JsonPrimitive(it) }))
            })
        }
    }.toString()

    /** Decode themes and re-attach their style snapshot and backdrop ids from [extras]. */
    fun fromJson(json: String?, extras: String?): List<CustomTheme> {
        val themes = fromJson(json)
        // Unparsable extras, or extras that are not an object, leave the base themes as decoded.
        val ex = runCatching { extras?.let { hJson.parseToJsonElement(it) as JsonObject } }.getOrNull()
            ?: return themes
        return themes.map { t ->
            val e = ex[t.id] as? JsonObject ?: return@map t
            // Without a "style" entry the style decoded from the base record is kept.
            val style = e["style"]?.styleOf() ?: t.choice.style
            // Non-numeric ids are skipped, so ["5","x"] gives [5]. A missing key gives an empty
            // list.
            fun stacks(k: String) = ((e[k] as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.content?.toLongOrNull()
            }) ?: emptyList()
            // When an entry exists, both backdrop lists are replaced, even where the entry lacks
            // that key.
            t.copy(choice = t.choice.copy(
                lookLight = t.choice.lookLight.copy(wallpaper = t.choice.lookLight.wallpaper.copy(back = stacks("backLight"))),
                lookDark = t.choice.lookDark.copy(wallpaper = t.choice.lookDark.wallpaper.copy(back = stacks("backDark"))),
                style = style,
            ))
        }
    }

    /**
     * Input that is null, invalid or not an array yields an empty list. A failure inside one
     * element drops only that theme.
     */
    fun fromJson(json: String?): List<CustomTheme> = runCatching {
        hJson.parseToJsonElement(json ?: return emptyList()).jsonArray.mapNotNull { el ->
            runCatching {
                val o = el.jsonObject
                // Override names that are not TokenKey values are skipped rather than failing the
                // record.
                val ovr = (o["overrides"] as? JsonObject)?.mapNotNull { (k, v) ->
                    val key = runCatching { TokenKey.valueOf(k) }.getOrNull() ?: return@mapNotNull null
                    val a = v.jsonArray
                    // An element that is missing, null or non-numeric becomes null, so [123, null]
                    // gives (123, null).
                    fun c(i: Int) = (a.getOrNull(i) as? JsonPrimitive)?.content?.toLongOrNull()
                    key to (c(0) to c(1))
                }?.toMap().orEmpty()
                // id, name, light, dark and brand are required: if any is missing, the !! throws
                // and the record is dropped. fromOlder then removes overrides that equal the brand
                // palette.
                CustomTheme(
                    o["id"]!!.jsonPrimitive.content,
                    o["name"]!!.jsonPrimitive.content,
                    ThemeChoice(
                        light = o["light"]!!.jsonPrimitive.content,
                        dark = o["dark"]!!.jsonPrimitive.content,
                        brand = o["brand"]!!.jsonPrimitive.content,
                        overrides = ovr,
                        lookLight = ChatLooks.fromJson(o["lookLight"]),
                        lookDark = ChatLooks.fromJson(o["lookDark"]),
                        // A missing or unknown direction reads as Horizontal.
                        direction = runCatching {
                            GradientDirection.valueOf(o["direction"]!!.jsonPrimitive.content)
                        }.getOrDefault(GradientDirection.Horizontal),
                        // A missing dynamic flag reads as false.
                        dynamic = (o["dynamic"] as? JsonPrimitive)?.content == "true",
                        style = o["style"].styleOf(),
                    ).fromOlder(),
                )
            }.getOrNull()
        }
    }.getOrDefault(emptyList())
}
