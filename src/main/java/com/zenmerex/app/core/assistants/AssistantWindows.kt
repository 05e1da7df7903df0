package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * AssistantWindows is a per-assistant allow-list of the capabilities an assistant may use.
 * Assistant grants are stored in settings.zenmerexAssistantsV1.windows[<key>], place grants
 * in settings.zenmerexAssistantsV1.placeWindows[<key>][<place>].
 */
data class AssistantWindows(
    /** Granted folders; null = the default folders, [] = none. */
    val folders: List<Folder>? = null,
    val network: Network = Network.Full,
    /** Granted modules; null = all, [] = none. */
    val modules: List<String>? = null,
    val agents: Boolean = true,      // may start agents
    val computer: Boolean = true,    // may send commands to a computer
    val tools: Boolean = true,       // may use its own tools
    val writeAsMe: Boolean = true,   // may write on the user's behalf
    val personal: Boolean = true,    // may see personal data
    /** Home-network devices this assistant may see: null = all of them, [] = none,
     *  otherwise explicit device ids. */
    val lan: List<String>? = null,
    /** Default folders read-only: written as the "defaults-read" folders marker. */
    val defaultsReadOnly: Boolean = false,
) {
    data class Folder(val path: String, val write: Boolean)

    enum class Network(val id: String, val title: String, val subtitle: String) {
        /**
         * The id is the stored value that the readers match on. The title and subtitle are display
         * text only.
         */
        Full("full", "Весь интернет", "Сайты, сервисы, загрузки"),
        WebRead("web-read", "Только читать сайты", "Пока не работает: компьютер считает это «Без интернета»"),
        None("none", "Без интернета", "Только нейросеть ассистента");
    }

    /** Nothing restricted: the assistant grant need not be stored. */
    val untouched: Boolean get() = this == OPEN

    /** Nothing granted: the place grant need not be stored. */
    val placeUntouched: Boolean get() = this == CLOSED

    /** WebRead is offered only while it is the current choice. */
    fun networkChoices(): List<Network> =
        Network.entries.filter { it != Network.WebRead || network == Network.WebRead }

    fun toJson(now: Long = System.currentTimeMillis()): JsonObject = buildJsonObject {
        put("at", now)
        // A non-null folder list wins over defaultsReadOnly: foldersJson writes the array, and the
        // marker is written only when folders is null.
        if (folders != null || defaultsReadOnly) put("folders", foldersJson())
        if (network != Network.Full) put("network", network.id)
        modules?.let {
            // An empty list is stored as "none" rather than []. Both read back as no modules.
            put("modules", if (it.isEmpty()) JsonPrimitive("none") else JsonArray(it.map { id -> JsonPrimitive(id) }))
        }
        // Only false is stored, because of reads an absent key as true. tools, writeAsMe and
        // personal are never written here, and of always reads them as true.
        if (!agents) put("agents", false)
        if (!computer) put("computer", false)
        // Null is omitted (absent reads as all devices), while [] is written and reads back as
        // none.
        lan?.let { put("lan", JsonArray(it.map { id -> JsonPrimitive(id) })) }
    }

    /** Place grants are written in full; absent modules mean none, so null is written as "all". */
    fun toPlaceJson(now: Long = System.currentTimeMillis()): JsonObject = buildJsonObject {
        put("at", now)
        put("folders", foldersJson())
        put("network", network.id)
        put(
            "modules",
            modules?.let { if (it.isEmpty()) JsonPrimitive("none") else JsonArray(it.map { id -> JsonPrimitive(id) }) }
                ?: JsonPrimitive("all")
        )
        put("agents", agents)
        put("computer", computer)
        put("tools", tools)
        put("writeAsMe", writeAsMe)
        put("personal", personal)
        // Absent "lan" reads back as none in ofPlace, so null (all devices) is written as the "*"
        // token, which lanOf turns back into null.
        put("lan", JsonArray((lan ?: listOf(LAN_WHOLE)).map { id -> JsonPrimitive(id) }))
    }

    /**
     * JsonNull is reached only from toPlaceJson, because toJson writes "folders" only when this
     * returns an array or the marker.
     */
    private fun foldersJson(): JsonElement {
        folders?.let { list ->
            return JsonArray(list.map { f ->
                JsonObject(mapOf("path" to JsonPrimitive(f.path), "rw" to JsonPrimitive(f.write)))
            })
        }
        if (defaultsReadOnly) return JsonPrimitive("defaults-read")
        return JsonNull
    }

    companion object {
        const val DEFAULT_FOLDERS_TEXT =
            "Обычные папки домашней папки компьютера (Документы, Загрузки, проекты…) — кроме скрытых: в них ключи и настройки программ"
        const val DEFAULT_FOLDERS_TEXT_WINDOWS =
            "Обычные папки домашней папки компьютера (Документы, Загрузки, проекты…) — кроме папок с ключами и настройками программ. Если файлов в них очень много, часть папок не откроется — компьютер скажет какие, и их можно назвать здесь."
        /** Map under settings.zenmerexAssistantsV1 that holds the assistant grants. */
        const val FIELD = "windows"
        /** Map under settings.zenmerexAssistantsV1 that holds the place grants. */
        const val PLACE_FIELD = "placeWindows"
        const val GAME_PLACE = "game"
        /** LAN-list token meaning all devices. */
        const val LAN_WHOLE = "*"

        /** Keys toJson writes; any other stored keys are kept on write. */
        private val WRITTEN = setOf("at", "folders", "network", "modules", "agents", "computer", "lan")

        /**
         * The untouched checks and with rely on data-class equality with this all-defaults value.
         */
        val OPEN = AssistantWindows()

        /** Everything closed: the grant of a place that has none stored. */
        val CLOSED = AssistantWindows(
            folders = emptyList(),
            network = Network.None,
            modules = emptyList(),
            agents = false,
            computer = false,
            tools = false,
            writeAsMe = false,
            personal = false,
            lan = emptyList(),
        )

        /** Keys toPlaceJson writes; any other stored keys are kept on write. */
        private val PLACE_WRITTEN = WRITTEN + setOf("tools", "writeAsMe", "personal")

        /** A place's grant from settings.zenmerexAssistantsV1.placeWindows[<key>][<place>].
         *  No grant → CLOSED. Folders: absent = none, null or "defaults-read" = default folders,
         *  an array with an empty path = none. Modules: "all" = all, absent or anything else
         *  that is not a list of non-blank names = none. */
        fun ofPlace(settings: JsonObject?, key: String?, place: String): AssistantWindows {
            val blob = if (key == null) null else (settings as JsonElement?)["homeagentAssistantsV1"][PLACE_FIELD][key][place]
            val o = blob as? JsonObject ?: return CLOSED
            // Place grants default closed: an absent "folders" key means none here, while a JSON
            // null or the "defaults-read" marker means the default folders.
            val read = when (val el = o["folders"]) {
                null -> emptyList()
                is JsonNull -> null
                is JsonPrimitive -> if (getStr(el) == "defaults-read") null else emptyList()
                is JsonArray -> el.map { f ->
                    Folder(getStr(f["path"])?.trim().orEmpty(), getBool(f["rw"]) ?: false)
                }.let { f -> if (f.any { it.path.isEmpty() }) emptyList() else f }
                else -> emptyList()
            }
            // An unknown or absent network id falls back to None, the closed default for places.
            val net = getStr(o["network"])?.let { id -> Network.entries.find { it.id == id } } ?: Network.None
            val mods = o["modules"].let { e ->
                when {
                    getStr(e) == "all" -> null
                    // all() is true on an empty array, so [] reads as no modules. One blank or
                    // non-string entry turns the whole list into none.
                    e is JsonArray && e.all { (getStr(it)?.isNotBlank() == true) } ->
                        e.mapNotNull { getStr(it) }
                    else -> emptyList()
                }
            }
            return AssistantWindows(
                folders = read,
                network = net,
                modules = mods,
                agents = getBool(o["agents"]) == true,
                computer = getBool(o["computer"]) == true,
                tools = getBool(o["tools"]) == true,
                writeAsMe = getBool(o["writeAsMe"]) == true,
                personal = getBool(o["personal"]) == true,
                lan = lanOf(o["lan"], emptyList()),
                defaultsReadOnly = getStr(o["folders"]) == "defaults-read",
            )
        }

        /** The place key of a group: "group:" plus the trimmed group id. */
        fun groupPlace(groupId: String): String = "group:" + groupId.trim()

        /** Writes one place grant; stored keys this class doesn't write are kept. A closed grant
         *  with nothing else stored is removed. */
        fun changePlace(
            settings: JsonObject,
            key: String,
            place: String,
            now: Long = System.currentTimeMillis(),
            change: (AssistantWindows) -> AssistantWindows,
        ): JsonObject {
            // The change works on the grant as currently read, so an absent grant reaches the
            // callback as CLOSED.
            val mine = change(ofPlace(settings, key, place))
            val root = (settings["homeagentAssistantsV1"] as? JsonObject) ?: JsonObject(emptyMap())
            val grantsMain = root.toMutableMap()
            val outer = (grantsMain[PLACE_FIELD] as? JsonObject) ?: JsonObject(emptyMap())
            val outerMain = outer.toMutableMap()
            val byPlace = (outerMain[key] as? JsonObject) ?: JsonObject(emptyMap())
            val grants = byPlace.toMutableMap()
            // Keys outside PLACE_WRITTEN survive the rewrite. The grant is removed only if it is
            // fully closed and no such keys remain.
            val extra = (grants[place] as? JsonObject)?.filterKeys { it !in PLACE_WRITTEN } ?: emptyMap()
            if (mine.placeUntouched && extra.isEmpty())
                grants.remove(place)
            else
                grants[place] = JsonObject(mine.toPlaceJson(now) + extra)
            // Empty maps are pruned at each level, so a removed grant leaves no empty key or place
            // objects behind.
            if (grants.isEmpty()) outerMain.remove(key) else outerMain[key] = JsonObject(grants)
            // "v" is set on every write, even when the last grant is removed.
            grantsMain["v"] = JsonPrimitive(1)
            if (outerMain.isEmpty()) grantsMain.remove(PLACE_FIELD) else grantsMain[PLACE_FIELD] = JsonObject(outerMain)
            // The maps are copied, so other settings keys are kept and the passed settings object
            // is not modified.
            val merged = settings.toMutableMap()
            merged["homeagentAssistantsV1"] = JsonObject(grantsMain)
            return JsonObject(merged)
        }

        /** One-line description of a place grant. */
        fun placeSummary(w: AssistantWindows): String {
            if (w.placeUntouched) return "Всё закрыто"
            val parts = listOf<String?>(
                when (w.network) {
                    Network.Full -> "интернет"
                    Network.WebRead -> "интернет — только чтение"
                    Network.None -> null
                },
                when {
                    // Null folders means the default folders, so it is reported even though no
                    // list is stored.
                    w.folders == null ->
                        if (w.defaultsReadOnly) "папки компьютера для чтения" else "папки компьютера"
                    w.folders.isEmpty() -> null
                    else -> "папок: ${w.folders.size}"
                },
                when {
                    w.modules == null -> "все модули"
                    w.modules.isEmpty() -> null
                    else -> "модулей: ${w.modules.size}"
                },
                if (w.tools) "свои инструменты" else null,
                if (w.agents) "запуск агентов" else null,
                if (w.computer) "команды на компьютере" else null,
                if (w.writeAsMe) "пишет от вашего имени" else null,
                if (w.personal) "личное" else null,
            ).filterNotNull()
            // The list is joined in the order above, and only the first letter is capitalized.
            return parts.joinToString(", ").replaceFirstChar { it.uppercase() }
        }

        /** One assistant's grant from settings.zenmerexAssistantsV1.windows[<key>].
         *  No grant → OPEN. A stored value that is not an object → no folders, no network,
         *  no modules, no agents and no computer commands. */
        fun of(settings: JsonObject?, key: String?): AssistantWindows {
            // A null key skips the lookup and returns OPEN, the same as having no stored grant.
            val blob = if (key == null) null else (settings as JsonElement?)["homeagentAssistantsV1"][FIELD][key]
            if (blob == null) return OPEN
            // A stored grant that is not an object closes folders, network, modules, agents and
            // computer. Tools, writeAsMe, personal and lan keep their open defaults.
            val o = blob as? JsonObject ?: return AssistantWindows(
                folders = emptyList(),
                network = Network.None,
                modules = emptyList(),
                agents = false,
                computer = false,
            )
            // "defaults-read" marks the default folders as read-only; any other non-array value
            // means none granted, and an entry without "rw" makes the whole list none.
            val defaultsReadOnly = getStr(o["folders"]) == "defaults-read"
            // The marker yields null (default folders), as does an absent key. A single entry
            // without a boolean "rw" makes the whole list empty.
            val folders = o["folders"]?.takeUnless { defaultsReadOnly }?.let { e ->
                val arr = e as? JsonArray ?: return@let emptyList<Folder>()
                arr.map { f ->
                    Folder(getStr(f["path"])?.trim().orEmpty(), getBool(f["rw"]) ?: return@let emptyList<Folder>())
                }.let { if (it.any { f -> f.path.isEmpty() }) emptyList() else it }
            }
            // A present but unknown id reads as None, and only an absent key reads as Full. A typo
            // in a stored id therefore cuts the network rather than opening it.
            val network = o["network"]?.let { Network.entries.firstOrNull { n -> n.id == getStr(it) } ?: Network.None }
                ?: Network.Full
            val modules = o["modules"]?.let { e ->
                when {
                    getStr(e) == "all" -> null
                    getStr(e) == "none" -> emptyList()
                    e is JsonArray && e.all { (getStr(it)?.isNotBlank() == true) } ->
                        e.mapNotNull { getStr(it) }
                    else -> emptyList()
                }
            }
            return AssistantWindows(
                folders = folders,
                network = network,
                modules = modules,
                agents = o["agents"]?.let { getBool(it) == true } ?: true,
                computer = o["computer"]?.let { getBool(it) == true } ?: true,
                // Absent → null (all devices); anything not an array → none.
                lan = lanOf(o["lan"], null),
                defaultsReadOnly = defaultsReadOnly,
            )
        }

        /** Absent → [absent]; "*" anywhere in the array means all devices → null;
         *  anything that is not an array → none. */
        private fun lanOf(e: JsonElement?, absent: List<String>?): List<String>? {
            if (e == null) return absent
            if (e !is JsonArray) return emptyList()
            // Entries are trimmed, and blank or non-string ones are dropped. For example, [" pc1
            // ", " "] gives ["pc1"], and ["pc1", "*"] gives null.
            val ids = e.mapNotNull { getStr(it)?.trim()?.takeIf(String::isNotEmpty) }
            return if (LAN_WHOLE in ids) null else ids
        }

        /** Writes one assistant's grant; stored keys this class doesn't write are kept. An
         *  untouched grant with nothing else stored is removed. */
        fun with(settings: JsonObject, key: String, w: AssistantWindows, now: Long = System.currentTimeMillis()): JsonObject {
            val root = (settings["homeagentAssistantsV1"] as? JsonObject) ?: JsonObject(emptyMap())
            val grants = root.toMutableMap()
            val byId = (grants[FIELD] as? JsonObject) ?: JsonObject(emptyMap())
            val map = byId.toMutableMap()
            val existing = map[key] as? JsonObject
            // Keys not written by toJson (see WRITTEN above) are carried over.
            val extra = existing?.filterKeys { it !in WRITTEN } ?: emptyMap()
            // An open grant with no extra keys is removed, because of returns OPEN when nothing is
            // stored.
            if (w == OPEN && extra.isEmpty()) map.remove(key)
            else map[key] = JsonObject(w.toJson(now) + extra)
            grants["v"] = JsonPrimitive(1)
            if (map.isEmpty()) grants.remove(FIELD) else grants[FIELD] = JsonObject(map)
            val merged = settings.toMutableMap()
            merged["homeagentAssistantsV1"] = JsonObject(grants)
            return JsonObject(merged)
        }

        /** Reads the current grant, applies [change] and writes the result back. */
        fun change(
            settings: JsonObject,
            key: String,
            now: Long = System.currentTimeMillis(),
            change: (AssistantWindows) -> AssistantWindows,
        ) = with(settings, key, change(of(settings, key)), now)

        /** Normalizes a pasted folder path: surrounding quote marks are stripped, the length must
         *  be 2..1024, NUL is refused, and only absolute paths, "~/" or "~\" paths and Windows
         *  drive paths are accepted. */
        fun folderPath(text: String): String? {
            // Whitespace is trimmed, then quote marks at either end, then whitespace again. For
            // example, « ~/docs » gives ~/docs.
            val value = text.trim().trim('"', '\'', '«', '»').trim()
            // The length is checked after stripping, so "/" alone (length 1) is refused.
            if (value.length !in 2..1024 || value.contains('\u0000')) return null
            val ndr = value.startsWith("~/") || value.startsWith("~\\")
            // A drive path needs a separator after the colon: "C:\x" and "c:/x" pass, "C:" alone
            // does not. Relative paths are refused.
            if (!(value.startsWith("/") || ndr || Regex("^[A-Za-z]:[\\\\/]").containsMatchIn(value))) return null
            return value
        }

        /** Description of the default folder grant for the given platform. */
        fun defaultFoldersText(platform: String?): String =
            if (platform == "win32")
                DEFAULT_FOLDERS_TEXT_WINDOWS
            else
                DEFAULT_FOLDERS_TEXT

        /** One-line description of an assistant grant. */
        fun summary(w: AssistantWindows): String {
            if (w == OPEN) return "Всё открыто"
            val parts = listOf<String?>(
                when (w.network) {
                    Network.Full -> null
                    Network.WebRead -> "интернет — только чтение"
                    Network.None -> "без интернета"
                },
                if (w.defaultsReadOnly) "обычные папки для чтения" else null,
                w.folders?.let { if (it.isEmpty()) "без папок компьютера" else "папок: ${it.size}" },
                w.modules?.let { if (it.isEmpty()) "без модулей" else "модулей: ${it.size}" },
                if (w.agents) null else "без запуска агентов",
                if (w.computer) null else "без команд на компьютере",
                w.lan?.let { if (it.isEmpty()) "без домашней сети" else "домашняя сеть: ${it.size}" },
            ).filterNotNull()
            return parts.joinToString(", ").replaceFirstChar { it.uppercase() }
        }
    }
}
