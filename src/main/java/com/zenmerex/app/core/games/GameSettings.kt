package com.zenmerex.app.core.games

import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.grants.SeatLook
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.pickable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The lighter model to use for the given agent, if it has one. Claude uses
 *  haiku; every other agent has none. */
internal fun lightOf(agent: String): String? = when (agent) {
    "claude" -> "claude-haiku-5-5"
    else -> null
}

/** Game settings, stored under [KEY] in the user's settings object.
 *  Every field is optional with a default. [toJson] always writes the
 *  version, models, replies, hints, engines and voice; the remaining
 *  fields ([look], [tableStyle], [sideDeck], [tableTimer], [phrases],
 *  [board], [sounds], [lobbyClose]) are omitted while they hold their
 *  default, so a record that never touched them keeps its shape.
 */
data class GameSettings(
    /** slug → model id. Absent = the engine's light model. */
    val models: Map<String, String> = emptyMap(),
    val replies: Boolean = true,
    val hints: Boolean = true,
    /** Per-game engine: slug → engine. An absent slug falls back to the
     *  legacy [models] mapping under the user's chat engine — see
     *  [engineOf]. */
    val engines: Map<String, GameEngine> = emptyMap(),
    /** Voice mode, off by default. */
    val voice: Boolean = false,
    /** The user's seat look — null is the default. Written under `look`
     *  only when set. */
    val look: SeatLook? = null,
    /** Table shape, one of [TABLE_STYLES]; written as `table` only when
     *  it differs from [TABLE_STYLE_DEFAULT]. */
    val tableStyle: String = TABLE_STYLE_DEFAULT,
    /** The side deck; null means untouched. A stored deck is read back
     *  only when [TableCards.isSideDeck] accepts it. */
    val sideDeck: List<String>? = null,
    /** The table rule's clock, in seconds (0 = none). */
    val tableTimer: Int = TABLE_TIMER_DEFAULT,
    /** The messages the opponent says at the table — on by default. */
    val phrases: Boolean = true,
    /** The table's board — one of the [BOARDS]; "lilac" is the default. */
    val board: String = BOARD_DEFAULT,
    /** The table's sounds, behind their own switch (default on). */
    val sounds: Boolean = true,
    /** Lobby auto-close, minutes (one of [LOBBY_CLOSES]; default 30). */
    val lobbyClose: Int = LOBBY_CLOSE_DEFAULT,
    /** Keys this client does not read — carried through [toJson] so the
     *  stored record round-trips them. */
    val extra: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * extra goes first, so a same-named known field written below always overrides it. of() strips
     * every known key from extra, so a field omitted at its default stays absent.
     */
    fun toJson(): JsonObject = JsonObject(
        extra + mapOf(
            "v" to JsonPrimitive(1),
            "models" to JsonObject(models.mapValues { JsonPrimitive(it.value) }),
            "replies" to JsonPrimitive(replies),
            "hints" to JsonPrimitive(hints),
            "engines" to JsonObject(engines.mapValues { it.value.toJson() }),
            "voice" to JsonPrimitive(voice),
        ) + (look?.let { mapOf("look" to it.toJson()) } ?: emptyMap())
          + (if (tableStyle != TABLE_STYLE_DEFAULT) mapOf("table" to JsonPrimitive(tableStyle))
                else emptyMap())
          + (sideDeck?.let { s -> mapOf("sideDeck" to JsonArray(s.map { JsonPrimitive(it) })) }
                ?: emptyMap())
          + (if (tableTimer != TABLE_TIMER_DEFAULT) mapOf("timer" to JsonPrimitive(tableTimer))
                else emptyMap())
          + (if (!phrases) mapOf("phrases" to JsonPrimitive(false)) else emptyMap())
          + (if (board != BOARD_DEFAULT) mapOf("board" to JsonPrimitive(board)) else emptyMap())
          + (if (!sounds) mapOf("sounds" to JsonPrimitive(false)) else emptyMap())
          + (if (lobbyClose != LOBBY_CLOSE_DEFAULT) {
                mapOf("close" to JsonPrimitive(lobbyClose))
            } else {
                emptyMap()
            })
    )

    /** The effective model for a game under the user's chat agent. */
    fun modelOf(key: String, agent: AgentKind?): String? = engineOf(key, agent).model

    /** The effective engine for a game: an entry under [engines] is
     *  explicit, and one with neither a model nor a provider gets its
     *  agent's light model; otherwise the legacy [models] mapping carries
     *  its model under the user's chat agent, and absence of a legacy
     *  model defaults to that agent's light model. */
    fun engineOf(key: String, chatAgent: AgentKind?): GameEngine {
        engines[key]?.let {
            // Only an engine with neither model nor provider is filled in. One with a provider but
            // no model keeps its null model.
            return if (it.model == null && it.provider == null) {
                it.copy(model = lightOf(it.agent))
            } else {
                it
            }
        }
        // Any chat agent other than codex, including null, resolves to "claude".
        val agent = if (chatAgent == AgentKind.Codex) "codex" else "claude"
        // Legacy models is consulted only when engines has no entry for the key.
        return GameEngine(agent, models[key] ?: lightOf(agent))
    }

    /** Choose an engine for a game, keeping the legacy [models] mapping
     *  in sync when the engine is the chat agent's own without a
     *  provider. */
    fun withEngine(key: String, chatAgent: AgentKind?, e: GameEngine): GameSettings {
        val agent = if (chatAgent == AgentKind.Codex) "codex" else "claude"
        val newModels = if (e.agent == agent && e.provider == null) {
            // When e matches the chat agent and has no provider, the legacy entry follows it. For
            // example, chat agent claude and e = (claude, null model) removes the key from models,
            // while e = (claude, "x") sets models[key] = "x". Any other engine leaves models
            // untouched.
            e.model?.let { models + (key to it) } ?: (models - key)
        } else {
            models
        }
        return copy(models = newModels, engines = engines + (key to e))
    }

    companion object {
        /**
         * Stored records are found by this name, so renaming it makes every existing record read
         * back as defaults.
         */
        const val KEY = "homeagentGamesV1"

        /** Claude's light model when the catalog offers no haiku id. */
        const val DEFAULT_CLAUDE = "claude-haiku-5-5"

        fun of(settings: JsonObject?): GameSettings {
            // A missing or non-object record yields all defaults with empty extra, so nothing
            // unknown is carried through.
            val g = getObj(settings?.get(KEY)) ?: return GameSettings()
            val modelsObj = getObj(g["models"])
            // Blank or non-string model ids are skipped, so they fall back to the light model in
            // engineOf.
            val models = modelsObj?.mapNotNull { (k, v) ->
                getStr(v)?.takeIf { it.isNotBlank() }?.let { k to it }
            }?.toMap() ?: emptyMap()
            val enginesObj = getObj(g["engines"])
            // Entries that GameEngine.from rejects are dropped rather than failing the whole
            // record.
            val engines = enginesObj?.mapNotNull { (k, v) ->
                GameEngine.from(v)?.let { k to it }
            }?.toMap() ?: emptyMap()
            return GameSettings(
                models = models,
                replies = getBool(g["replies"]) ?: true,
                hints = getBool(g["hints"]) ?: true,
                engines = engines,
                voice = getBool(g["voice"]) ?: false,
                look = SeatLook.from(g["look"]),
                tableStyle = getStr(g["table"]).takeIf { it != null && it in TABLE_STYLES }
                    ?: TABLE_STYLE_DEFAULT,
                sideDeck = getArr(g["sideDeck"])?.let { a ->
                    val ids = a.mapNotNull(::getStr)
                    // Non-string entries are dropped before the check. If the remaining ids fail
                    // isSideDeck, the whole deck is discarded as null rather than trimmed.
                    ids.takeIf { TableCards.isSideDeck(it) }
                },
                tableTimer = getLong(g["timer"])?.toInt()
                    ?.takeIf { it == 0 || it in TableItem.TIMERS } ?: TABLE_TIMER_DEFAULT,
                phrases = getBool(g["phrases"]) ?: true,
                board = getStr(g["board"]).takeIf { it != null && it in BOARDS } ?: BOARD_DEFAULT,
                sounds = getBool(g["sounds"]) ?: true,
                lobbyClose = getLong(g["close"])?.toInt()
                    ?.takeIf { it in LOBBY_CLOSES } ?: LOBBY_CLOSE_DEFAULT,
                // every key read above is dropped; the rest is carried through
                extra = g - setOf(
                    "v", "models", "replies", "hints", "engines", "voice", "look",
                    "table", "sideDeck", "timer", "phrases", "board", "sounds", "close",
                ),
            )
        }

        /**
         * Only KEY is replaced; every other key in settings is kept as is.
         */
        fun with(settings: JsonObject, g: GameSettings): JsonObject =
            JsonObject(settings + (KEY to g.toJson()))

        /** The light model for the user's chat agent, picked from the
         *  catalog: for Codex the first pickable id containing "mini"
         *  (null if none), otherwise the first containing "haiku",
         *  falling back to [DEFAULT_CLAUDE]. */
        fun lightModel(agent: AgentKind?, catalog: List<ModelInfo>): String? {
            val pick = catalog.pickable()
            return if (agent == AgentKind.Codex) {
                // The match ignores case. Codex has no hard-coded fallback, so a catalog without a
                // "mini" id yields null.
                pick.firstOrNull { it.id?.contains("mini", ignoreCase = true) == true }?.id
            } else {
                pick.firstOrNull { it.id?.contains("haiku", ignoreCase = true) == true }?.id
                    ?: DEFAULT_CLAUDE
            }
        }

        /** The Game Table's table shapes; "a" is the default. */
        const val TABLE_STYLE_DEFAULT = "a"
        val TABLE_STYLES: List<String> = listOf("a", "b", "c")

        /** The table rule's default clock, in seconds. */
        const val TABLE_TIMER_DEFAULT = 30

        /** The boards a table can be wearing — the first is the default. */
        const val BOARD_DEFAULT = "lilac"
        /**
         * Reading falls back to BOARD_DEFAULT for any stored board not in this list.
         */
        val BOARDS: List<String> = listOf("lilac", "wood", "marble", "emerald", "lagoon")

        /** The lobby auto-close choices, minutes. */
        const val LOBBY_CLOSE_DEFAULT = 30
        val LOBBY_CLOSES: List<Int> = listOf(15, 30, 60)
    }
}
