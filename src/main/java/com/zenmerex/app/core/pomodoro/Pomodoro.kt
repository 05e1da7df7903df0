package com.zenmerex.app.core.pomodoro

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.text.ruPlural
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Parses pomodoro requests from agent `event` lines and builds the meta bag that
 * marks them as answered on user lines.
 */
object Pomodoro {
    /** Envelope `type` discriminator. */
    const val EVENT = "zenmerex-pomodoro"

    /** Meta key of the pomodoro status on a user line. */
    const val LINE_META = "homeagentPomodoroV1"

    /** Requested pomodoro action. */
    sealed interface Action {
        /**
         * Durations are minutes, work 1..120, rest 1..60.
         */
        data class Start(
            val work: Int,
            val rest: Int,
            val task: String? = null,
            val label: String? = null,
        ) : Action

        /** Stop the running timer. */
        data object Stop : Action
    }

    /** One parsed request. [deadline] is [createdAt] plus the request's TTL. */
    data class Request(
        val id: String,
        val action: Action,
        val seq: Long,
        val createdAt: Long,
        val deadline: Long,
    )

    /**
     * Default TTL is 10 minutes, the maximum 1 hour.
     */
    const val DEFAULT_TTL_MS = 600_000L
    const val MAX_TTL_MS = 3_600_000L
    /**
     * Default work and break lengths in minutes.
     */
    const val WORK = 25
    const val BREAK = 5

    /** Parse one `event` line; null for anything that is not a
     *  well-formed pomodoro request. */
    fun parse(row: RawMessage): Request? {
        val body = row.body
        // Only agent event lines are considered; everything else yields null.
        if (body["role"].str != "agent" || body["content"]["type"].str != "event") return null
        val data = body["content"]["data"]
        // The payload must also declare itself issued by the agent.
        if (data["type"].str != EVENT || data["by"].str != "agent") return null
        // A blank id is rejected because the id is what user lines answer.
        val id = data["id"].str?.takeIf { it.isNotBlank() } ?: return null
        val params = data["params"]
        val action =
            when (data["action"].str) {
                "start" -> {
                    // Missing values fall back to 25 and 5; out-of-range values reject the whole
                    // request rather than being clamped.
                    val work = (params["work"].long ?: WORK.toLong()).toInt()
                    // The wire key is "break", stored as rest.
                    val rest = (params["break"].long ?: BREAK.toLong()).toInt()
                    if (work !in 1..120 || rest !in 1..60) return null
                    Action.Start(
                        work,
                        rest,
                        params["task"].str?.takeIf { it.isNotBlank() },
                        params["label"].str?.takeIf { it.isNotBlank() },
                    )
                }
                "stop" -> Action.Stop
                else -> return null
            }
        // TTL is clamped to 1 minute..1 hour; ttlMs 5000 gives a deadline 60000 ms after
        // createdAt.
        val ttl = (data["ttlMs"].long ?: DEFAULT_TTL_MS).coerceIn(60_000L, MAX_TTL_MS)
        return Request(id, action, row.seq, row.createdAt, row.createdAt + ttl)
    }

    /** Chat line text for a parsed request. */
    fun line(r: Request): String =
        when (val a = r.action) {
            is Action.Start -> {
                // Only the label is shown; task is carried but not rendered.
                val task = a.label?.let { " · $it" }
                "Помодоро на компьютере: ${minutes(a.work)} работы, потом ${minutes(a.rest)} перерыва${task ?: ""}"
            }
            Action.Stop -> "Помодоро на компьютере: остановить"
        }

    /**
     * Meta bag for a pomodoro status line. [request] is the request id, when known.
     */
    fun lineMeta(
        request: String?,
        status: String,
    ): Map<String, JsonElement> =
        mapOf(
            "homeagentSourceV1" to JsonObject(mapOf("kind" to JsonPrimitive("pomodoro"))),
            "homeagentPomodoroV1" to
                JsonObject(
                    buildMap {
                        // Schema version of this meta object.
                        put("v", JsonPrimitive(1))
                        // Without an id the line is not counted by answered.
                        request?.let { put("id", JsonPrimitive(it)) }
                        put("status", JsonPrimitive(status))
                    },
                ),
        )

    /**
     * Ids of requests already answered by a user line carrying
     * `meta.zenmerexPomodoroV1.id`.
     */
    fun answered(rows: Collection<RawMessage>): Set<String> =
        rows.mapNotNullTo(HashSet()) { m ->
            if (m.body["role"].str == "user") (m.body["meta"] as? JsonObject)?.get("homeagentPomodoroV1")?.obj?.get("id")?.str else null
        }

    /** "25 минут" / "5 минут" / "1 минута" — Russian plural form. */
    fun minutes(n: Int) = "$n " + ruPlural(n, "минута", "минуты", "минут")

    /** "1 помидор" / "3 помидора". */
    fun tomatoes(n: Int) = "$n " + ruPlural(n, "помидор", "помидора", "помидоров")
}
