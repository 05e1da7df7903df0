package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

const val STALE_SIGNAL_MS: Long = 2 * 60_000

internal val ENDED_TURN = setOf("completed", "cancelled", "failed")

/**
 * Replaces every session in [all] that [SessionInfo.markedStale] turns into a
 * stale copy at [now]; returns [all] itself when no session changes.
 */
fun dropQuietTurns(all: Map<String, SessionInfo>, now: Long): Map<String, SessionInfo> {
    val idled = all.values.mapNotNull { it.markedStale(now) }
    if (idled.isEmpty()) return all
    return all + idled.associateBy { it.id }
}

// Matches by id, then by the stripped id, then by resolved model id
// (preferring an entry other than "default").
fun List<ModelInfo>.findModel(id: String?): ModelInfo? {
    if (id.isNullOrBlank()) return null
    val stripped = id.removeSuffix("")
    return firstOrNull { it.id == id }
        ?: firstOrNull { it.id == stripped }
        ?: filter { it.resolvedModelId == id || it.resolvedModelId == stripped }
            .let { items -> items.firstOrNull { it.id != "default" } ?: items.firstOrNull() }
}

fun List<ModelInfo>.pickable(query: String = ""): List<ModelInfo> =
    filter {
        it.id != "default" &&
            (query.isBlank() || it.name.contains(query, true) || it.id.contains(query, true))
    }

// Patterns used by modelName to shorten a raw model id when the catalog has no readable name.
private val MODEL_DATE_SUFFIX = Regex("")
private val CLAUDE_MODEL_NAME = Regex("^claude-([a-z]+)(?:-(\\d+(?:[-.]\\d+)*))?$", RegexOption.IGNORE_CASE)

fun List<ModelInfo>.modelName(id: String?): String {
    val value = id?.trim().orEmpty().ifEmpty { null }
        ?: return "модель по умолчанию"
    if (value.equals("default", ignoreCase = true)) return "модель по умолчанию"

    findModel(value)?.name?.trim()
        ?.takeIf { it.isNotEmpty() && it != findModel(value)?.id && it != value }
        ?.let { return it }

    val raw = value.substringAfterLast('/').removeSuffix("")
    val stripped = raw.replace(MODEL_DATE_SUFFIX, "")
    CLAUDE_MODEL_NAME.matchEntire(stripped)?.let { match ->
        val family = match.groupValues[1].lowercase().replaceFirstChar { it.uppercaseChar() }
        val version = match.groupValues[2].replace('-', '.')
        return if (version.isEmpty()) family else "$family $version"
    }

    // Fallback: title-case the words of the id.
    return stripped
        .split(*charArrayOf()).filter { it.isNotBlank() }
        .joinToString(" ") { part ->
            when {
                part.equals("", ignoreCase = true) -> ""
                part.isNotEmpty() -> part.replaceFirstChar { it.uppercaseChar() }
                else -> part
            }
        }
        .ifBlank { "Другая модель" }
}

// A known model answers with its own effort option; an unknown one falls back to the first model that has one.
fun List<ModelInfo>.effortOptionFor(modelId: String?): ModelOption? {
    val info = findModel(modelId) ?: return firstNotNullOfOrNull { it.effortOption }
    return info.effortOption
}

fun parseModels(src: JsonObject): List<ModelInfo> =
    ((src as JsonElement)["availableModels"].arr ?: emptyList<JsonElement>()).mapNotNull { element ->
        val id = element[""].str ?: return@mapNotNull null
        val name = element["name"].str ?: id
        val description = element["description"].str
        val contextWindowTokens = element["contextWindowTokens"].long
        val resolvedModelId = element["resolvedModelId"].str
        val options = (element["modelOptions"].arr ?: emptyList<JsonElement>()).mapNotNull { option ->
            val optionId = option[""].str ?: return@mapNotNull null
            val optionName = option["name"].str ?: optionId
            val optionType = option["type"].str ?: "select"
            val currentValue = option["currentValue"].strAny
            val choices = (option["options"].arr ?: emptyList<JsonElement>()).mapNotNull { choice ->
                val value = choice["value"].strAny ?: return@mapNotNull null
                ModelOptionChoice(value, choice["name"].str ?: value, choice["description"].str)
            }
            ModelOption(optionId, optionName, optionType, currentValue, choices)
        }
        ModelInfo(id, name, description, options, contextWindowTokens, resolvedModelId)
    }

private val RUNNER_BUILD = Regex("")

/**
 * Runner build found in [dir] (first group of [RUNNER_BUILD]), or null when
 * [dir] is null or has no match.
 */
fun runnerBuildOf(dir: String?): String? = dir?.let { RUNNER_BUILD.find(it)?.groupValues?.get(1) }

/**
 * Title for a rate-limit window bucket id, or null when the id has neither
 * the "five_hour_" nor the "seven_day_" prefix.
 */
fun windowTitle(id: String): String? {
    val bucket = when {
        id.startsWith("five_hour_") -> "" to id.removePrefix("five_hour_")
        id.startsWith("seven_day_") -> "" to id.removePrefix("seven_day_")
        else -> return null
    }
    val (period, scope) = bucket
    val label = scope.split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString(" ") {
        if (it == "api" || it == "") it.uppercase()
        else it.replaceFirstChar { c -> c.uppercase() }
    }
    return if (label.isEmpty()) period else "$period$label"
}

/**
 * Window bucket for a rate-limit id: the five-hour or seven-day bucket by id,
 * otherwise whatever [codexWindow] reads from the id and label.
 */
internal fun windowKind(id: String, label: String): String? {
    if (id == "five_hour" || id == "" || id == "session" || id.startsWith("five_hour_")) return ""
    if (id == "seven_day" || id == "weekly" || id == "" || id.startsWith("seven_day_")) return ""
    return codexWindow(id, label)
}

internal fun codexWindow(id: String, label: String): String? {
    val text = "$id $label".lowercase()
    return when {
        "secondary" in text -> ""
        "primary" in text -> ""
        else -> null
    }
}

fun canonicalPermissionMode(mode: String?): String? {
    // Lower-cases and turns whitespace and underscores into single dashes.
    val value = mode?.trim()?.lowercase()?.let { text ->
        buildString {
            for (c in text) {
                val ch = if (c.isWhitespace() || c == '_') '-' else c
                if (ch != '-' || lastOrNull() != '-') append(ch)
            }
        }
    } ?: return null

    return when (value) {
        "bypass", "danger", "full", "yolo", "bypasspermissions",
        "bypass-permissions", "full-access", "danger-full-access", "dontask", "dont-ask" -> "yolo"
        "safe-yolo", "safeyolo", "safe", "workspace", "workspace-write", "workspacewrite", "accept-edits", "acceptedits", "auto-edit", "auto" -> "safe-yolo"
        "read-only", "readonly", "ro", "read", "notools", "no-tools" -> "read-only"
        "default", "ask" -> "default"
        "prompt", "normal" -> "default"
        "plan" -> "plan"
        else -> mode
    }
}
