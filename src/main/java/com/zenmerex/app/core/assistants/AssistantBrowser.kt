/*
 * Reads and writes per-key browser on/off flags in the zenmerexAssistantsV1 settings object, and
 * turns browser tool calls into a short Russian heading plus optional detail. isOn and withOn use
 * the same path, zenmerexAssistantsV1, then browser, then key, then on, so a flag written by
 * withOn is the one isOn reads. describe checks the prefix with isTool, strips it, picks the
 * heading by the rest of the name and takes detail strings from the call input through strOf.
 */
package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Инструменты браузера (mcp__claude-in-chrome__*): тумблер записи по ключу и
// понятные человеку описания вызовов.
object AssistantBrowser {

    /**
     * isTool and describe both depend on this exact string, and describe removes it before
     * matching the tool name.
     */
    private const val PREFIX = "mcp__claude-in-chrome__"

    // Ветка настроек с тумблерами по ключу:
    // zenmerexAssistantsV1 = { v:1, browser:{ <key>:{on:Bool, at:epoch-ms} } }.
    const val FIELD = "browser"

    fun isOn(settings: JsonObject?, key: String?): Boolean {
        if (key == null) return false
        // Only an exact true passes the == true check, so a missing key, branch or on field, or
        // any non-true value, gives false.
        return settings.get("homeagentAssistantsV1").get(FIELD).get(key).get("on").getBool() == true
    }

    // Вернуть настройки с проставленным флагом. Меняет ветку browser и ставит v=1,
    // остальное поддерево zenmerexAssistantsV1 и прочие настройки копируются как есть.
    fun withOn(settings: JsonObject, key: String, on: Boolean, now: Long = System.currentTimeMillis()): JsonObject {
        // A missing or non-object zenmerexAssistantsV1 or browser is replaced by an empty object.
        // Example: settings {a:1}, key x, on true, now 5 gives {a:1, zenmerexAssistantsV1:{v:1,
        // browser:{x:{on:true, at:5}}}}.
        val root = (settings["homeagentAssistantsV1"] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
        val browser = (root[FIELD] as? JsonObject ?: JsonObject(emptyMap())).toMutableMap()
        // Any earlier entry for the same key is replaced whole, including its at time, while other
        // keys in browser are kept.
        browser[key] = JsonObject(
            mapOf(
                "on" to JsonPrimitive(on),
                "at" to JsonPrimitive(now),
            )
        )
        root["v"] = JsonPrimitive(1)
        root[FIELD] = JsonObject(browser)

        // The input object is left unchanged, and the result is a new object built from a mutable
        // copy of its entries.
        val out = settings.toMutableMap()
        out["homeagentAssistantsV1"] = JsonObject(root)
        return JsonObject(out)
    }

    fun isTool(name: String) = name.startsWith(PREFIX)

    // (заголовок строки, детали) для вызова инструмента браузера;
    // null, если это не инструмент браузера.
    fun describe(name: String, input: JsonElement?): Pair<String, String?>? {
        if (!isTool(name)) return null
        val tool = name.removePrefix(PREFIX)
        val url = strOf(input, "url")
        return when (tool) {
            "navigate" -> "Браузер: переход на страницу" to (url
                ?: when (strOf(input, "direction")) {
                    // Without a url, direction decides the detail: no direction gives none, back
                    // gives назад, and any other value gives вперёд.
                    null -> null
                    "back" -> "назад"
                    else -> "вперёд"
                })
            "get_page_text" -> "Браузер: чтение страницы" to null
            "read_page" -> "Браузер: чтение страницы" to null
            "read_console_messages" -> "Браузер: журнал страницы" to null
            "read_network_requests" -> "Браузер: запросы страницы" to null
            "find" -> "Браузер: поиск на странице" to strOf(input, "query")
            "tabs_context_mcp" -> "Браузер: вкладки" to null
            "tabs_create_mcp" -> "Браузер: новая вкладка" to null
            "tabs_close_mcp" -> "Браузер: закрытие вкладки" to null
            "list_connected_browsers" -> "Браузер: подключение" to null
            "select_browser" -> "Браузер: подключение" to null
            "switch_browser" -> "Браузер: подключение" to null
            "resize_window" -> "Браузер: размер окна" to null
            "shortcuts_list" -> "Браузер: ярлыки" to null
            "shortcuts_execute" -> "Браузер: ярлыки" to null
            "computer" -> {
                val action = strOf(input, "action")
                // All click kinds map to one word, and unknown or missing actions get a generic
                // word; the detail is the typed text cut to 60 characters.
                val word = when (action) {
                    "left_click", "double_click", "triple_click", "right_click" -> "нажатие"
                    "type" -> "ввод текста"
                    "key" -> "клавиши"
                    "screenshot" -> "снимок страницы"
                    "scroll", "scroll_to" -> "прокрутка"
                    "hover" -> "наведение"
                    "left_click_drag" -> "перетаскивание"
                    "zoom" -> "увеличение"
                    "wait" -> "ожидание"
                    else -> "действие"
                }
                "Браузер: $word" to strOf(input, "text")?.take(60)
            }
            "browser_batch" -> "Браузер: несколько действий" to null
            "form_input" -> "Браузер: заполнение формы" to strOf(input, "value")?.take(60)
            "file_upload" -> "Браузер: загрузка файла на страницу" to null
            "upload_image" -> "Браузер: загрузка файла на страницу" to null
            "gif_creator" -> "Браузер: запись действий" to null
            else -> "Браузер: действие" to null
        }
    }

    /**
     * describe uses this result directly as the detail, so null leaves the detail empty.
     */
    private fun strOf(input: JsonElement?, key: String): String? = input.get(key).getStr()
}
