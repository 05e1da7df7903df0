/*
 * Asks a machine, through Connectome.call, for one lens view of a memory sphere and parses the
 * JSON reply into islands and loose engrams. It also sends chosen engrams to the share RPC through
 * machineRpc and reads back the batch totals. Parsed View values feed sceneLens, which builds a
 * JSON snapshot keyed like the views map and names islands through islandName. No state is kept
 * between calls.
 */
package com.zenmerex.app.core.memory

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Линзы сферы памяти: запрос взгляда на сферу с компьютера, разбор снимка
 * и вынос выбранных энграмм в общую сферу.
 */
object SphereLenses {
    const val RPC = "zenmerex.memory.lens"
    const val SHARE_RPC = "zenmerex.memory.island.share"

    /** Взгляды на сферу; [About] — взгляд по умолчанию. */
    enum class Lens(val wire: String, val title: String, val hint: String) {
        About("about", "О чём", "Острова по смыслу, как их собрала память"),
        Who("who", "О ком", "Вокруг людей из ваших карточек"),
        Project("project", "Проект", "Вокруг проектов"),
        When("when", "Когда", "По месяцам — когда это было впервые"),
        Source("source", "Откуда", "Из разговоров, из архива, от другого ассистента"),
        Query("query", "Свой запрос", "Вокруг смысла ваших слов: «домашнее», «всё про железо»");

        companion object {
            /**
             * A null or unknown wire value falls back to About, so "month" or a missing field both
             * yield About.
             */
            fun of(wire: String?): Lens = entries.firstOrNull { it.wire == wire } ?: About
        }
    }

    data class Island(
        val id: String,
        val name: String,
        val engrams: List<String>,
        /** Закрытое наполнение: пока оно не открыто, имя острова скрыто. */
        val sensitive: List<String> = emptyList(),
    )

    data class View(val lens: Lens, val islands: List<Island>, val rest: List<String>)

    suspend fun view(
        client: HappierClient,
        machineId: String,
        key: String,
        lens: Lens,
        query: String? = null,
    ): View {
        /**
         * For any lens other than Query, the query entry is sent as null even when text was
         * passed.
         */
        val res = Connectome.call(
            client,
            machineId,
            RPC,
            mapOf(
                "key" to key,
                "lens" to lens.wire,
                // Свой запрос уходит только своим взглядом — другим он безделье.
                "query" to query?.takeIf { lens == Lens.Query },
            ),
        )
        /**
         * parseView returns null when "view" is missing or not an object, and that becomes a
         * Connectome.Failed.
         */
        return parseView(res["view"]) ?: throw Connectome.Failed("компьютер ответил непонятно")
    }

    /** Итог «Поделиться»: пакет и число вынесенных фактов и сущностей. */
    data class Shared(val batch: String, val facts: Int, val entities: Int, val edit: String)

    /** Выносит выбранные энграммы в общую сферу. */
    suspend fun share(
        client: HappierClient,
        machineId: String,
        key: String,
        engrams: List<String>,
    ): Shared {
        val res = client.machineRpc(
            machineId,
            SHARE_RPC,
            jsonOf("key" to key, "engrams" to engrams),
            120_000L,
        )
        /**
         * Only an explicit true passes, so a missing or false "ok" throws. A server message is
         * preferred, and the error code goes through errorText only when there is none.
         */
        if (res["ok"].getBool() != true) {
            throw Connectome.Failed(
                res["message"].getStr()
                    ?: Connectome.errorText(res["error"].getStr()),
            )
        }
        /**
         * Missing batch fields become an empty string or 0. Counts are read as Long and narrowed
         * with toInt.
         */
        val b = res["batch"]
        return Shared(
            batch = b["id"].getStr() ?: "",
            facts = b["facts"].getLong()?.toInt() ?: 0,
            entities = b["entities"].getLong()?.toInt() ?: 0,
            edit = b["edit"].getStr() ?: "",
        )
    }

    fun parseView(o: JsonElement?): View? {
        if (o !is JsonObject) return null
        // The lens is taken from the reply, not from the request, and an unknown value becomes
        // About.
        val lens = Lens.of(o["lens"].getStr())
        return View(
            lens = lens,
            islands = (o["islands"].getArr() ?: emptyList()).mapNotNull { isl ->
                val id = isl["id"].getStr()
                    ?: return@mapNotNull null
                // Islands without a string id were skipped above, and a missing name becomes an
                // empty string.
                Island(
                    id = id,
                    name = isl["name"].getStr() ?: "",
                    engrams = (isl["engrams"].getArr() ?: emptyList()).mapNotNull {
                        // Non-string entries are dropped, and so are any entries in sensitive.
                        it.getStr()
                    },
                    sensitive = (isl["sensitive"].getArr() ?: emptyList()).mapNotNull {
                        it.getStr()
                    },
                )
            },
            rest = (o["rest"].getArr() ?: emptyList()).mapNotNull { it.getStr() },
        )
    }

    /**
     * Снимок того, что уже на экране. Закрытые острова, пока их энграммы
     * не открыты, подписаны «Скрыто».
     */
    fun sceneLens(lens: Lens, views: Map<String, View>, opened: Set<String>): JsonElement {
        // The default About lens produces no snapshot at all.
        if (lens == Lens.About) return JsonNull
        // Each island keeps its engrams but not its sensitive list. For sensitive ["a","b"] and
        // opened {"a"}, the name is "Скрыто", while opened {"a","b"} or an empty sensitive list
        // shows the real name.
        val spheres = views.mapValues { (_, v) ->
            jsonOf(
                "islands" to v.islands.map { isl ->
                    jsonOf(
                        "id" to isl.id,
                        "name" to islandName(isl, opened),
                        "engrams" to isl.engrams,
                    )
                },
                "rest" to v.rest,
            )
        }
        // The lens is written by its wire value, so Lens.of can read it back.
        return jsonOf("lens" to lens.wire, "spheres" to spheres)
    }

    /** Подпись острова: пока не все закрытые энграммы открыты — «Скрыто». */
    fun islandName(i: Island, opened: Set<String>): String =
        if (i.sensitive.isEmpty() || i.sensitive.all { it in opened }) i.name else "Скрыто"
}
