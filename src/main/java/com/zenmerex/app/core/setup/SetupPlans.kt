package com.zenmerex.app.core.setup

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonElement

/**
 * A durable, per-machine record of how the self-host setup went: which optional features the user
 * turned on, which they left off, whether the install was started, and what the phone step
 * resolved to, so the prompts never come back for a decision already made, including across a
 * restart of the app.
 *
 * [THIS_COMPUTER] is the synthetic key for the local machine's plan; [signedInFromPhone] makes sure
 * that entry exists and stamps every plan without a phone resolution with [PHONE_SIGNED_IN].
 *
 * When a [file] is given, it is rewritten with [writeReplacing] on every mutation. A missing,
 * unreadable or foreign file contributes no plans; a bad file is ignored, never an error.
 */
class SetupPlans(private val file: File?) {

    /** Everything one machine has finished choosing. */
    data class Plan(
        val chosen: Set<String> = emptySet(),
        val skipped: Set<String> = emptySet(),
        val started: Boolean = false,
        /** The phone step's resolution: one of the PHONE_* markers below, or null until decided. */
        val phone: String? = null,
        /** The enrolled device's name, if any. */
        val phoneName: String? = null,
    )

    private val _plans = MutableStateFlow(load())

    /** Plan per machine id. */
    val plans: StateFlow<Map<String, Plan>> = _plans

    /**
     * An unknown id gets a default Plan that is not stored.
     */
    fun of(machineId: String): Plan = _plans.value[machineId] ?: Plan()

    /** Apply [change] to one machine's plan, then persist. */
    fun update(machineId: String, change: (Plan) -> Plan) {
        // update retries this block when another writer changes the map first, so change may run
        // more than once and must have no side effects.
        _plans.update { current ->
            val plan = change(current[machineId] ?: Plan())
            current + (machineId to plan)
        }
        // This reads the current map, which may already include other callers' changes.
        save()
    }

    /**
     * The host journey signed the phone in. Ensures a plan for [THIS_COMPUTER] exists, then stamps
     * every plan that has no phone resolution yet with [PHONE_SIGNED_IN].
     */
    fun signedInFromPhone() {
        // Adding THIS_COMPUTER before mapValues lets it be stamped too. For {a: no phone, b:
        // skipped}, a and this-computer become signed-in and b stays skipped.
        _plans.update { current ->
            val computer = current[THIS_COMPUTER] ?: Plan()
            (current + (THIS_COMPUTER to computer)).mapValues { (_, plan) ->
                if (plan.phone == null) plan.copy(phone = PHONE_SIGNED_IN) else plan
            }
        }
        save()
    }

    /** Parse the file; a missing, unreadable or foreign [file] yields no plans. */
    private fun load(): Map<String, Plan> {
        val f = file ?: return emptyMap()
        if (!f.exists()) return emptyMap()
        // Any read or parse failure yields no plans rather than an error.
        val root = runCatching { HJson.parseToJsonElement(f.readText()) }.getOrNull()
            ?: return emptyMap()
        // A missing "machines" object means no plans. Missing fields keep Plan defaults, and
        // non-string set entries are dropped.
        return (root["machines"]?.obj ?: emptyMap()).mapValues { (_, value) ->
            Plan(
                chosen = value["chosen"]?.arr.orEmpty().mapNotNull { it.str }.toSet(),
                skipped = value["skipped"]?.arr.orEmpty().mapNotNull { it.str }.toSet(),
                started = value["started"]?.bool == true,
                phone = value["phone"]?.str,
                phoneName = value["phoneName"]?.str,
            )
        }
    }

    /** Persist the whole plan map. Best-effort: a failed write is only logged. */
    private fun save() {
        // Two saves never write the file at once. Each writes the whole map as it stands when it
        // takes the lock, so a later save covers an earlier update.
        synchronized(this) {
            val f = file ?: return
            val machines = _plans.value.mapValues { (_, plan) ->
                jsonOf(
                    "chosen" to plan.chosen.sorted(),
                    "skipped" to plan.skipped.sorted(),
                    "started" to plan.started,
                    "phone" to plan.phone,
                    "phoneName" to plan.phoneName,
                )
            }
            // load never reads "v".
            val root = jsonOf("v" to 1, "machines" to machines)
            runCatching {
                f.writeReplacing(HJson.encodeToString(JsonElement.serializer(), root))
            }.onFailure { error ->
                AppLog.w(
                    "SetupPlans",
                    "the setup plans were not written to ${f.name}",
                    error,
                )
            }
        }
    }

    companion object {
        /** The phone was signed in through the host journey. */
        const val PHONE_SIGNED_IN = "signed-in"

        /** The phone was already enrolled before. */
        const val PHONE_ALREADY = "already"

        /** The phone joined during setup. */
        const val PHONE_JOINED = "joined"

        /** The phone step was skipped. */
        const val PHONE_SKIPPED = "skipped"

        /** The synthetic machine key for the local computer's plan. */
        const val THIS_COMPUTER = "this-computer"
    }
}
