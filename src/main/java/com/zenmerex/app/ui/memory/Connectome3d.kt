package com.zenmerex.app.ui.memory

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.toJsonElement
import com.zenmerex.app.ui.common.WebScene
import kotlinx.serialization.json.JsonElement

/**
 * Сборка JSON-кадра 3D-сцены памяти, который отдаётся странице [WebScene].
 */
object Connectome3d {
    const val PAGE = "connectome3d"

    /** Адрес страницы сцены с параметрами темы и флагом замера производительности. */
    fun pageUrl(theme: Map<String, String>, bench: Boolean = false): String =
        WebScene.pageUrl(PAGE, theme.map { it.key to it.value } + ("bench" to (if (bench) "1" else null)))

    /** Один шар на 3D-сцене; [center] отмечает центральную сферу. */
    data class Sphere(val key: String, val name: String, val sub: String, val color: String, val center: Boolean, val graph: Connectome.Graph)

    /**
     * Полный JSON-кадр сцены: шары с нодами, рёбрами и темами, линки энграмм других сфер
     * на одноимённые энграммы центральной сферы и цвета видов. [kinds] — включённые виды
     * энграмм, [opened] — открытые, [colors] — цвет для каждого вида.
     */
    fun scene(spheres: List<Sphere>, kinds: Set<Connectome.Kind>, opened: Set<String>, colors: Map<Connectome.Kind, String>): JsonElement {
        val centre = spheres.find { it.center }
        // Индекс энграмм центра: вид + нормализованное имя или псевдоним → id.
        val idx = HashMap<String, String>()
        centre?.graph?.engrams?.filter { it.kind in kinds }?.forEach { e ->
            for (nm in listOf(e.name) + e.aliases) idx.putIfAbsent("${e.kind.wire}\u0000${nm.norm()}", e.id)
        }
        val links: MutableList<JsonElement> = mutableListOf()
        val spheresArr: MutableList<JsonElement> = mutableListOf()
        for (s in spheres) {
            val kept = s.graph.engrams.filter { it.kind in kinds }
            val ids = kept.map { it.id }.toHashSet()
            // Drops self-loops and edges that touch filtered-out engrams, so every edge refers to
            // a sent node; each remaining edge adds 1 to the degree of both ends.
            val syns = s.graph.synapses.filter { it.from in ids && it.to in ids && it.from != it.to }
            val deg = HashMap<String, Int>()
            for (sy in syns) { deg[sy.from] = (deg[sy.from] ?: 0) + 1; deg[sy.to] = (deg[sy.to] ?: 0) + 1 }

            // Линк «энграмма сферы → энграмма центра того же вида с тем же именем или псевдонимом».
            if (centre != null && s !== centre) for (e in kept) {
                // The name is tried before aliases and the first match wins, so each engram links
                // at most once.
                val c = (listOf(e.name) + e.aliases).firstNotNullOfOrNull { idx["${e.kind.wire}\u0000${it.norm()}"] }
                    ?: continue
                links += listOf(s.key, e.id, centre.key, c).toJsonElement()
            }

            spheresArr += jsonOf(
                "key" to s.key,
                "name" to s.name,
                "sub" to s.sub,
                "color" to s.color,
                "center" to s.center,
                "nodes" to kept.map { e ->
                    val shown = e.openIn(opened)
                    // Hidden nodes keep their id, weight and position; only the name is masked.
                    // Weight example: 3 records and 2 synapses give 3 + 2*2 = 7.
                    jsonOf("id" to e.id, "kind" to e.kind.wire,
                        "name" to if (shown) e.name else "Скрыто", "w" to weight(e, deg[e.id] ?: 0), "hidden" to !shown,
                        "at" to e.at, "theme" to e.theme)
                },
                "edges" to syns.map { listOf(it.from, it.to) },
                // Темы: центр масс координат их энграмм и число энграмм с координатами.
                "themes" to s.graph.themes.mapNotNull { t ->
                    val ats = kept.filter { it.theme == t.id }.mapNotNull { it.at }
                    // Themes with no positioned kept engrams are skipped, which also keeps the
                    // division below from using a zero size.
                    if (ats.isEmpty()) null
                    else jsonOf("id" to t.id, "name" to t.name,
                        "at" to (0..2).map { axis -> ats.sumOf { a -> a[axis] } / ats.size },
                        "size" to ats.size)
                },
            )
        }
        val kindColors = LinkedHashMap<String, String>()
        for ((k, c) in colors) kindColors[k.wire] = c
        return jsonOf("spheres" to spheresArr, "links" to links, "kinds" to kindColors)
    }

    /**
     * For example, "  Ёлка\tНовая " becomes "елка новая".
     */
    private fun String.norm(): String = lowercase().replace('ё', 'е').replace(Regex("\\s+"), " ").trim()

    /** Вес узла: записи плюс удвоенное число связей. */
    private fun weight(e: Connectome.Engram, degree: Int): Int = e.records + degree * 2

    /** «what · n энграмм». */
    fun sub(graph: Connectome.Graph, what: String?): String =
        listOfNotNull(what, "${graph.engrams.size} ${engrams(graph.engrams.size)}").joinToString(" · ")

    /** Слово «энграмма» в форме для числа [n]. */
    fun engrams(n: Int): String {
        // Numbers ending in 11–14 take "энграмм" even though they end in 1–4: 21 gives "энграмма",
        // 112 gives "энграмм", 23 gives "энграммы".
        if (n % 100 in 11..14) return "энграмм"
        return when (n % 10) {
            1 -> "энграмма"
            in 2..4 -> "энграммы"
            else -> "энграмм"
        }
    }

    /** Строка итогов замера производительности сцены. */
    fun benchLine(p: JsonElement): String =
        "Замер: ${p["nodes"].long ?: 0} нод · ${p["phases"].arr.orEmpty().joinToString(" · ") { "${it["name"].str}: ${it["fps"].long} к/с, p95 ${it["p95"].str ?: "${it["p95"]}"} мс, >33 мс: ${it["over33"].long}" }}"
}
