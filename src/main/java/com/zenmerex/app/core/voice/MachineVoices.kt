/*
 * Reads, records, checks and forgets the owner's voice sample on a machine over RPC, and reads the
 * owner's sample from account records. Every machine request goes through the private call, which
 * turns an inactive machine, RPC failures, a null reply or a reply with ok set to false into
 * VoicesException carrying a short code. parse and check then map the reply's loose JSON into
 * Status or Check, and missing numbers become zero. Audio is compressed with ImaAdpcm and
 * Base64-encoded before it is sent. The account part needs no RPC beyond fetching rows: it reads
 * the sample and per-machine marks from rows whose keys start with ACCOUNT_PREFIX.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * «Голоса» на компьютере: запись образца голоса, его проверка и забывание через RPC машины,
 * а также голос владельца в записях учётной записи.
 */
object MachineVoices {

    /**
     * code holds a short reason next to the user-facing text, such as "offline", "old_node" or the
     * machine's own errorCode. It is null when a failed reply carries no errorCode.
     */
    class VoicesException(message: String, val code: String? = null) : Exception(message)

    /**
     * Built only by parse from the reply's "sample" object. A count missing from the reply becomes
     * 0, and Long values are narrowed with toInt.
     */
    data class Sample(
        val at: Long,
        val seconds: Int,
        val pieces: Int,
        val added: Int,
    )

    data class Status(
        val ready: Boolean,
        val sample: Sample?,
    )

    /**
     * check maps "owner" and "other" to the first two values; any other or absent value becomes
     * Unsure.
     */
    enum class Who { Owner, Other, Unsure }

    data class Check(
        val who: Who,
        val score: Double,
    )

    const val MODULE = "voices"

    /*
     * Голос владельца счёта в записях настроек учётной записи: сам образец и отметки
     * компьютеров, которые его знают.
     */
    const val ACCOUNT_PREFIX = "@zenmerex/voice/v1/"
    private const val SAMPLE_KEY = ACCOUNT_PREFIX + "sample"
    /**
     * The text after this prefix in a key is taken as a machine id by parseAccount.
     */
    private const val ON_PREFIX = ACCOUNT_PREFIX + "on/"

    data class AccountSample(
        val id: String,
        val at: Long,
        val by: String,
        val seconds: Int,
    )

    data class Account(
        val sample: AccountSample?,
        /** Id компьютеров, которые знают этот же голос. */
        val on: Set<String>,
    )

    /** Почему ассистент слышит всех рядом. Null — сказать нечего. */
    fun whyNotLine(code: String?, machine: String, always: Boolean): String? = when (code) {
        "arriving" -> "Слышу всех рядом: ваш голос ещё в пути на компьютер «" + machine +
            "» — со следующего разговора буду слушать только вас"
        "no_module" -> "Слышу всех рядом: на компьютере «" + machine +
            "» нет модуля «Голоса» — его можно скачать в «Мой голос»"
        else -> if (always) {
            "Ассистент слышит всех рядом. Чтобы он слушал только вас, запишите свой " +
                "голос: «Настройки → Голос и речь → Мой голос»."
        } else {
            // Reached only when code is neither "arriving" nor "no_module" and always is false.
            null
        }
    }

    /** Статус голоса из ответа машины. */
    fun parse(r: JsonElement?): Status {
        val s = r["sample"]
        // A sample exists only when "at" reads as a number, so a reply with counts but no usable
        // "at" yields a status without a sample.
        val sample = if (s["at"].long != null) {
            Sample(
                s["at"].long ?: 0L,
                (s["seconds"].long ?: 0L).toInt(),
                (s["pieces"].long ?: 0L).toInt(),
                (s["added"].long ?: 0L).toInt(),
            )
        } else {
            null
        }
        // ready is true only for an explicit boolean true; a missing or non-boolean value gives
        // false.
        return Status(r["ready"].bool == true, sample)
    }

    suspend fun status(client: HappierClient, machineId: String): Status =
        parse(call(client, machineId, "zenmerex.voices.status", jsonOf(), 15_000))

    /**
     * add is forwarded unchanged as the "add" parameter, and enrollment gets the longest timeout
     * of these calls at 120 seconds.
     */
    suspend fun enroll(client: HappierClient, machineId: String, wav: ByteArray, add: Boolean = false): Status =
        parse(
            call(
                client,
                machineId,
                "zenmerex.voices.enroll",
                jsonOf("audio" to B64.enc(ImaAdpcm.compress(wav)), "add" to add),
                120_000,
            ),
        )

    /**
     * checking = true makes a too_short failure ask for a longer phrase instead of asking to read
     * every sentence.
     */
    suspend fun check(client: HappierClient, machineId: String, wav: ByteArray): Check {
        val r = call(
            client, machineId, "zenmerex.voices.check",
            jsonOf("audio" to B64.enc(ImaAdpcm.compress(wav))), 60_000, checking = true,
        )
        // The score is read from the primitive's content, so both 0.82 and "0.82" give 0.82, while
        // an object, null or non-numeric text gives 0.0.
        return Check(
            when (r["who"].str) {
                "owner" -> Who.Owner
                "other" -> Who.Other
                else -> Who.Unsure
            },
            (r["score"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0,
        )
    }

    suspend fun forget(client: HappierClient, machineId: String): Status =
        parse(call(client, machineId, "zenmerex.voices.forget", jsonOf(), 15_000))

    fun checkLine(c: Check): String = when (c.who) {
        Who.Owner -> "Это вы — голос узнан"
        Who.Unsure -> "Похоже на вас, но не наверняка — в разговоре решит то, кто говорил перед этим"
        Who.Other -> "Не похоже на ваш голос — в разговоре такая фраза покажется с кнопкой «Это я»"
    }

    /** Фразы, которые владелец читает вслух при записи голоса. */
    val PHRASES = listOf(
        "Съешь же ещё этих мягких французских булок да выпей чаю.",
        "Широкая электрификация южных губерний даст мощный толчок подъёму сельского хозяйства.",
        "Завтра в девять утра напомни мне позвонить в банк и заказать продукты.",
        "Включи, пожалуйста, музыку потише и расскажи, какая погода будет вечером.",
        "Чудный день: шёл пушистый снег, и в парке пахло хвоей и горячим чаем.",
        "Это мой голос — слушай только меня, даже если рядом говорят другие.",
    )

    /** Вызов на машину. Сбои связи и отказы машины превращаются в [VoicesException]
     *  с понятным пользователю текстом. */
    private suspend fun call(
        client: HappierClient,
        machineId: String,
        method: String,
        params: JsonElement,
        timeoutMs: Long,
        checking: Boolean = false,
    ): JsonElement {
        // Only an explicit active == false fails early; an unknown machine id gives null and the
        // RPC is still attempted.
        if (client.machines.value[machineId]?.active == false) {
            throw VoicesException("Компьютер не на связи", "offline")
        }
        val reply = try {
            client.machineRpc(machineId, method, params, timeoutMs)
        } catch (e: RpcException) {
            // When MachineRetry.lacks reports true for the exception, the error uses code
            // old_node; every other RpcException is treated as offline.
            throw if (MachineRetry.lacks(e)) {
                VoicesException("Этот компьютер ещё не умеет узнавать голос — обновите ZenmeRex на нём", "old_node")
            } else {
                VoicesException("Нет связи с компьютером", "offline")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch so that coroutine cancellation is
            // not reported as an offline machine.
            throw e
        } catch (e: Exception) {
            AppLog.w("Voices", "$method: ${e.message}")
            throw VoicesException("Нет связи с компьютером — проверьте, что он включён, и повторите", "offline")
        }
        if (reply == null) throw VoicesException("Компьютер не ответил", "offline")
        // Only an explicit ok of false counts as a refusal; a reply without an ok field is
        // returned as success.
        if (reply["ok"].bool == false) {
            AppLog.w("Voices", "$method: ${reply["errorCode"].str} ${reply["error"].str}")
            throw VoicesException(failure(reply["errorCode"].str, checking), reply["errorCode"].str)
        }
        return reply
    }

    /**
     * A null code or any unlisted code falls through to the generic retry message.
     */
    private fun failure(code: String?, checking: Boolean): String = when (code) {
        "too_short" -> if (checking) {
            "Скажите фразу подлиннее"
        } else {
            "Слишком мало речи — прочитайте все предложения вслух"
        }
        "too_long" -> "Запись слишком длинная"
        "no_module" -> "На компьютере ещё нет модуля «Голоса»"
        "no_sample" -> "Голос на этом компьютере ещё не записан"
        "forgotten" -> "Голос забыт — запишите его заново, если нужно"
        "bad_request", "bad_audio" -> "Компьютер не смог прочитать запись — попробуйте ещё раз"
        else -> "Не получилось — попробуйте ещё раз"
    }

    // ─── Голос владельца счёта ──────────────────────────────────────────────────

    /** Голос владельца из записей учётной записи; без образца — пустой результат. */
    fun parseAccount(rows: Map<String, JsonElement>): Account {
        val s = rows[SAMPLE_KEY]
        // Without a string id there is no sample, and the result is empty even if mark rows exist.
        val sample = s["id"].str?.let {
            AccountSample(it, s["at"].long ?: 0L, s["by"].str.orEmpty(), (s["seconds"].long ?: 0L).toInt())
        } ?: return Account(null, emptySet())
        // Only marks pointing at the current sample id count, so marks left from an earlier sample
        // are dropped; "@zenmerex/voice/v1/on/abc" yields "abc".
        val on = rows.mapNotNull { (key, v) ->
            if (key.startsWith(ON_PREFIX) && v["sampleId"].str == sample.id)
                key.removePrefix(ON_PREFIX)
            else null
        }.toSet()
        // on can be empty while the sample is present, when no mark's sampleId matches the
        // sample's id.
        return Account(sample, on)
    }

    /** Голос владельца по свежим записям учётной записи. */
    suspend fun account(client: HappierClient): Account =
        parseAccount(client.voiceSampleRecords())
}
