package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Вкладки для списка ассистентов: «Все» → вкладка на каждый компьютер →
 * пользовательские группы. Группы, назначения и порядок вкладок хранятся
 * в настройках под ключом `zenmerexAssistantsV1`.
 */
object AssistantGroups {

    /** Id вкладки «Все»; в сохранённый порядок вкладок не попадает. */
    const val ALL = "all"

    data class Group(val id: String, val name: String)

    data class Tab(
        val id: String,
        val title: String,
        val kind: Kind,
        val assistants: List<Assistants.Assistant>,
    ) { enum class Kind { All, Machine, Own } }

    /** Сохранённый порядок вкладок после «Все»; пустые id пропускаются. */
    fun tabOrder(settings: JsonObject?): List<String> =
        (settings.mine()["tabOrder"]?.getArr() ?: emptyList()).mapNotNull { it.getStr()?.ifBlank { null } }

    fun withTabOrder(settings: JsonObject, ids: List<String>): JsonObject =
        settings.update { m ->
            val clean = ids.filter { it != ALL }.distinct()
            // «Все» is never saved and duplicates keep their first position. An empty list removes
            // the key.
            if (clean.isEmpty()) m.remove("tabOrder") else m["tabOrder"] = JsonArray(clean.map { JsonPrimitive(it) })
        }

    /**
     * Новый порядок id вкладок (без «Все») после перемещения [id] на
     * позицию [to]; если [id] среди вкладок нет — порядок без изменений.
     */
    fun moved(tabs: List<Tab>, id: String, to: Int): List<String> {
        val ids = tabs.filter { it.kind != Tab.Kind.All }.map { it.id }.toMutableList()
        // An unknown id returns the current order without the «Все» tab, unchanged.
        if (!ids.remove(id)) return ids
        // to is clamped, so a negative value puts the tab first and a value past the end appends
        // it. Example: to = 99 with 3 remaining ids inserts at index 3.
        ids.add(to.coerceIn(0, ids.size), id)
        return ids
    }

    // --- своё локальное состояние (`zenmerexAssistantsV1`) ---

    private const val GROUPS = "groups"
    private const val GROUP_OF = "groupOf"
    private const val COLLAPSED = "collapsedGroups"

    private fun JsonObject?.mine(): JsonObject =
        (this["homeagentAssistantsV1"] as? JsonObject) ?: JsonObject(emptyMap())

    fun groups(settings: JsonObject?): List<Group> =
        (settings.mine()[GROUPS]?.getArr() ?: emptyList()).mapNotNull { g ->
            val id = g["id"]?.getStr()?.ifBlank { null } ?: return@mapNotNull null
            // A blank or missing name falls back to a default title.
            Group(id, (g["name"]?.getStr()?.trim() ?: "").ifBlank { "Группа" })
        }

    /** Id группы, назначенной ассистенту [key], или null — если назначения
     *  нет или группа уже удалена. */
    fun groupOf(settings: JsonObject?, key: String): String? {
        val assigned = (settings.mine()[GROUP_OF] as? JsonObject)?.get(key)?.getStr() ?: return null
        return assigned.takeIf { gid -> groups(settings).any { it.id == gid } }
    }

    private fun JsonObject.update(change: (MutableMap<String, JsonElement>) -> Unit): JsonObject {
        // Starts from a copy of the current node, so keys the change does not touch survive. Other
        // top-level settings keys are kept as well.
        val node = LinkedHashMap<String, JsonElement>(this.mine())
        // Set before change runs, so every write carries the format version.
        node["v"] = JsonPrimitive(1) // версия формата
        change(node)
        val out = LinkedHashMap<String, JsonElement>(this)
        out["homeagentAssistantsV1"] = JsonObject(node)
        return JsonObject(out)
    }

    private fun groupJson(g: Group): JsonObject =
        JsonObject(mapOf("id" to JsonPrimitive(g.id), "name" to JsonPrimitive(g.name)))

    fun withGroup(settings: JsonObject, id: String, name: String): JsonObject {
        // Names are trimmed and capped at 40 characters. A name that is empty after trimming
        // returns settings unchanged.
        val n = name.trim().take(40).ifEmpty { return settings }
        // An existing id is never overwritten or duplicated.
        if (groups(settings).any { it.id == id }) return settings
        return settings.update { it[GROUPS] = JsonArray((groups(settings) + Group(id, n)).map { g -> groupJson(g) }) }
    }

    fun withGroupRenamed(settings: JsonObject, id: String, name: String): JsonObject {
        val n = name.trim().take(40).ifEmpty { return settings }
        if (groups(settings).none { it.id == id }) return settings
        return settings.update { node ->
            node[GROUPS] = JsonArray(groups(settings).map { g ->
                JsonObject(mapOf("id" to JsonPrimitive(g.id), "name" to JsonPrimitive(if (g.id == id) n else g.name)))
            })
        }
    }

    /** Удаляет группу вместе с назначениями в неё, а также из свёрнутых
     *  и из порядка вкладок. */
    fun withoutGroup(settings: JsonObject, id: String): JsonObject =
        settings.update { node ->
            node[GROUPS] = JsonArray(groups(settings).filter { it.id != id }.map { groupJson(it) })
            val assign = LinkedHashMap<String, JsonElement>((node[GROUP_OF] as? JsonObject) ?: JsonObject(emptyMap()))
            assign.entries.removeAll { it.value.getStr() == id }
            // An empty map is removed rather than stored empty.
            if (assign.isEmpty()) node.remove(GROUP_OF) else node[GROUP_OF] = JsonObject(assign)
            // Удалённую группу убираем и из свёрнутых, и из порядка вкладок.
            val collapsed = ((node[COLLAPSED] as? JsonArray) ?: emptyList()).filter { it.getStr() != id }
            if (collapsed.isEmpty()) node.remove(COLLAPSED) else node[COLLAPSED] = JsonArray(collapsed)
            val order = ((node["tabOrder"] as? JsonArray) ?: emptyList()).filter { it.getStr() != id }
            if (order.isEmpty()) node.remove("tabOrder") else node["tabOrder"] = JsonArray(order)
        }

    fun withAssigned(settings: JsonObject, key: String, groupId: String?): JsonObject =
        settings.update { node ->
            val assign = LinkedHashMap<String, JsonElement>((node[GROUP_OF] as? JsonObject) ?: JsonObject(emptyMap()))
            // Null or an id of a missing group clears the assignment instead of storing a dangling
            // one.
            if (groupId == null || groups(settings).none { it.id == groupId }) assign.remove(key) else assign[key] = JsonPrimitive(groupId)
            if (assign.isEmpty()) node.remove(GROUP_OF) else node[GROUP_OF] = JsonObject(assign)
        }

    // --- сборка вкладок ---

    /**
     * Собирает вкладки: «Все» (первая, со всеми ассистентами), вкладка на
     * каждый компьютер (по `machineId`, по имени), затем свои группы из
     * [groups] (в том числе пустые).
     */
    fun tabs(
        assistants: List<Assistants.Assistant>,
        settings: JsonObject?,
        machineName: (String?) -> String,
    ): List<Tab> {
        val result = ArrayList<Tab>()
        result.add(Tab(ALL, "Все", Tab.Kind.All, assistants))

        val machines = LinkedHashMap<String?, ArrayList<Assistants.Assistant>>()
        assistants.forEach { machines.getOrPut(it.session.machineId) { ArrayList() }.add(it) }
        // Sorted by lowercased display name. The sort is stable, so machines with equal names keep
        // first-seen order.
        for ((mid, list) in machines.entries.sortedBy { machineName(it.key).lowercase() }) {
            // machineId == null даёт id «m:»
            result.add(Tab("m:${mid.orEmpty()}", machineName(mid), Tab.Kind.Machine, list))
        }

        // Ассистенты по своим группам; без группы или с осиротевшим
        // назначением — под ключом null.
        val root = LinkedHashMap<String?, ArrayList<Assistants.Assistant>>()
        assistants.forEach { a ->
            val key = Assistants.avatarKey(a.session)
            // groupOf returns null for an orphaned assignment, so such assistants land under null
            // with the unassigned ones and appear in no Own tab.
            val g = key?.let { groupOf(settings, it) }
            root.getOrPut(g) { ArrayList() }.add(a)
        }
        for (g in groups(settings)) {
            result.add(Tab(g.id, g.name, Tab.Kind.Own, root[g.id] ?: emptyList()))
        }
        // Свой, заданный пользователем, порядок вкладок после «Все»
        // ([tabOrder]). Чего там нет, идёт следом в исходном порядке.
        val order = tabOrder(settings)
        if (order.isEmpty()) return result
        // Listed ids sort by their position in the order; unlisted tabs get order.size + their
        // original index, so they follow in the original order. Example: order ["g1"] and tabs
        // [m:a, m:b, g1] give keys 1, 2, 0, so the result is g1, m:a, m:b.
        val tail = result.drop(1).mapIndexed { i, t -> t to i }.sortedBy { (t, i) ->
            val o = order.indexOf(t.id); if (o < 0) order.size + i else o
        }.map { it.first }
        // «Все» stays first whatever the saved order says.
        return listOf(result.first()) + tail
    }

    /**
     * Заголовок компьютера: сперва [hostOf], затем хост любого ассистента
     * с этим `machineId`, иначе «Компьютер не найден».
     */
    fun machineTitle(
        machineId: String?,
        hostOf: (String) -> String?,
        assistants: List<Assistants.Assistant>,
    ): String {
        // A blank host from hostOf falls through to the assistants' hosts.
        machineId?.let(hostOf)?.takeIf { it.isNotBlank() }?.let { return it }
        assistants.firstNotNullOfOrNull { a ->
            a.session.host?.takeIf { a.session.machineId == machineId && it.isNotBlank() }
        }?.let { return it }
        return "Компьютер не найден"
    }

    /**
     * Полоса вкладок нужна, только если компьютеров больше одного или
     * есть свои группы.
     */
    fun showTabs(tabs: List<Tab>): Boolean =
        tabs.count { it.kind == Tab.Kind.Machine } > 1 || tabs.any { it.kind == Tab.Kind.Own }
}
