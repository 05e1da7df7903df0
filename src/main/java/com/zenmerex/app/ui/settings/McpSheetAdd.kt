package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.crypto.hJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The add button of the MCP sheet. [mode] "json" reads a pasted `mcpServers` config (or one server
 * object under [name]); "url" stages a remote server; otherwise [command] is a command line with
 * its arguments. [env] holds KEY=value lines. A problem goes to [error] and nothing is added.
 */
internal fun addMcpSheetAdd(
    onAdd: (List<McpDraft>) -> Unit,
    mode: MutableState<String>,
    json: MutableState<String>,
    name: MutableState<String>,
    url: MutableState<String>,
    command: MutableState<String>,
    env: MutableState<String>,
    error: MutableState<String?>,
) {
    val drafts = runCatching {
        when (mode.value) {
            "json" -> mcpDraftsOf(json.value, name.value.trim())
            "url" -> {
                val u = url.value.trim()
                require(u.startsWith("https://") || u.startsWith("http://")) { "Адрес начинается с https://" }
                listOf(McpDraft(nameOf(name.value), null, emptyList(), u, envOf(env.value)))
            }
            else -> {
                val parts = command.value.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                require(parts.isNotEmpty()) { "Впишите команду запуска" }
                listOf(McpDraft(nameOf(name.value), parts.first(), parts.drop(1), null, envOf(env.value)))
            }
        }
    }.getOrElse { error.value = it.message ?: "Не получилось разобрать"; return }
    error.value = null
    onAdd(drafts)
}

private fun nameOf(s: String): String = s.trim().also { require(it.isNotEmpty()) { "Дайте серверу имя" } }

private fun envOf(text: String): Map<String, String> = text.lines().map { it.trim() }.filter { it.isNotEmpty() }.associate { line ->
    val at = line.indexOf('=')
    require(at > 0) { "Строка «$line»: нужно ИМЯ=значение" }
    line.substring(0, at).trim() to line.substring(at + 1).trim()
}

/** Servers of a pasted config: `{"mcpServers": {name: {...}}}`, `{name: {...}}` or one server named [single]. */
private fun mcpDraftsOf(text: String, single: String): List<McpDraft> {
    val root = runCatching { hJson.parseToJsonElement(text) }.getOrNull() as? JsonObject
        ?: throw IllegalArgumentException("Это не JSON-объект")
    val servers = (root["mcpServers"] as? JsonObject)
        ?: if ("command" in root || "url" in root) JsonObject(mapOf(nameOf(single) to root)) else root
    require(servers.isNotEmpty()) { "В JSON нет серверов" }
    return servers.map { (n, v) ->
        val o = v as? JsonObject ?: throw IllegalArgumentException("Сервер «$n» — не объект")
        fun str(k: String) = (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val cmd = str("command")
        val u = str("url") ?: str("serverUrl")
        require(cmd != null || u != null) { "У сервера «$n» нет ни command, ни url" }
        McpDraft(
            n, cmd, (o["args"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }, u,
            (o["env"] as? JsonObject).orEmpty().mapValues { (it.value as? JsonPrimitive)?.content.orEmpty() },
        )
    }
}
