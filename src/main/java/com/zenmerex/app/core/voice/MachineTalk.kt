/*
 * Turns JSON voice-conversation messages into typed Event values and picks the wording shown when
 * voice is unavailable. parseEvent first reads the "i" and "t" fields, then dispatches on "t" to
 * build one Event variant. Audio goes through B64 and ImaAdpcm, and model lines are built by
 * MachineModels. unavailable and faceWords do not depend on parsing. Both map the same reason
 * codes and fall back to an offline message for a null or unrecognised code, and no state is kept
 * between calls.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Decodes voice conversation events from JSON and words the messages shown
 * when voice is unavailable on a machine.
 */
object MachineTalk {

    /** Phase of a voice conversation. */
    enum class Phase { Connecting, Listening, Hearing, Thinking, Speaking, Unavailable, Ended }

    /**
     * Every variant carries index, which parseEvent takes from the event's "i" field.
     */
    sealed interface Event {
        val index: Int

        /**
         * parseEvent only yields Listening, Hearing, Thinking or Speaking here, so the other
         * phases are never decoded from JSON.
         */
        data class State(override val index: Int, val phase: Phase) : Event

        /**
         * mine is null when the "mine" field is absent.
         */
        data class User(override val index: Int, val text: String, val mine: Int? = null) : Event

        /**
         * Both key and text become empty strings when their fields are missing, so an "answer"
         * event is never rejected.
         */
        data class Answer(override val index: Int, val key: String, val text: String) : Event

        /**
         * line is the text already composed by MachineModels.heardLine, and Voice holds the one
         * from metricsLine.
         */
        data class Heard(override val index: Int, val line: String) : Event
        /**
         * For both kinds the model name comes from "name", falling back to "model". An rtf value
         * that is not a JSON primitive is passed on as null.
         */
        data class Voice(override val index: Int, val line: String) : Event

        data class Notice(override val index: Int, val text: String) : Event
        data class Screen(override val index: Int, val id: String) : Event
        /**
         * parseEvent drops an "other" event unless both n and text are present.
         */
        data class Other(override val index: Int, val n: Int, val text: String) : Event

        /** A decoded PCM clip to play. */
        data class Say(
            override val index: Int,
            val pcm: ShortArray,
            val rate: Int,
            val filler: Boolean,
        ) : Event

        /**
         * Stop and End carry nothing beyond the index.
         */
        data class Stop(override val index: Int) : Event

        data class End(override val index: Int) : Event
    }

    /**
     * Decode one event. Returns null for unknown kinds, missing fields or a
     * clip that cannot be decoded.
     */
    fun parseEvent(e: JsonElement): Event? {
        // Nothing is decoded without a numeric "i" and a string "t". The Long is narrowed with
        // toInt.
        val i = e.get("i")?.getLong()?.toInt() ?: return null
        // Each return null inside a branch exits parseEvent entirely. A missing required field
        // therefore drops the whole event instead of building a partial one, and an unknown state
        // string does the same.
        return when (e.get("t")?.getStr() ?: return null) {
            "state" -> Event.State(i, when (e.get("state")?.getStr()) {
                "listening" -> Phase.Listening
                "hearing" -> Phase.Hearing
                "thinking" -> Phase.Thinking
                "speaking" -> Phase.Speaking
                else -> return null
            })
            "user" -> Event.User(i, e.get("text")?.getStr() ?: return null,
                e.get("mine")?.getLong()?.toInt())
            "answer" -> Event.Answer(i, e.get("key")?.getStr().orEmpty(),
                e.get("text")?.getStr().orEmpty())
            "say" -> {
                // The clip arrives as Base64 text of a WAV. A missing field or a failed decode
                // makes the whole event null.
                val wav = e.get("audio")?.getStr() ?: return null
                val pcm = ImaAdpcm.decodeWav(B64.dec(wav)) ?: return null
                // filler is true only when the field holds boolean true, so an absent field and
                // false both give false.
                Event.Say(i, pcm.samples, pcm.rate, e.get("filler")?.getBool() == true)
            }
            "stop" -> Event.Stop(i)
            "heard" -> Event.Heard(
                i,
                MachineModels.heardLine(
                    e.get("name")?.getStr() ?: e.get("model")?.getStr(),
                    e.get("sinceMs")?.getLong(),
                    e.get("ms")?.getLong(),
                    e.get("fellBack")?.getBool() == true,
                ),
            )
            "voice" -> Event.Voice(
                i,
                MachineModels.metricsLine(
                    e.get("name")?.getStr() ?: e.get("model")?.getStr(),
                    e.get("firstMs")?.getLong(),
                    (e.get("rtf") as? JsonPrimitive)?.let { MachineModels.number(it) },
                ),
            )
            "notice" -> Event.Notice(i, e.get("text")?.getStr() ?: return null)
            "screen" -> Event.Screen(i, e.get("id")?.getStr() ?: return null)
            "other" -> Event.Other(i, e.get("n")?.getLong()?.toInt() ?: return null,
                e.get("text")?.getStr() ?: return null)
            "end" -> Event.End(i)
            else -> null
        }
    }

    /** The user-facing reason a machine has no voice availability. */
    fun unavailable(code: String?, machine: String): String = when (code) {
        "no_stt" ->
            "Голос недоступен: на компьютере «$machine» не включено распознавание речи. " +
                "Включите его кнопкой ниже; модуль ставится в «Настройки → Компьютеры → " +
                "$machine → Голос и распознавание»."
        "no_tts" ->
            "Голос недоступен: озвучка на компьютере «$machine» не готова. " +
                "Включите её кнопкой ниже; модуль ставится в «Настройки → Компьютеры → " +
                "$machine → Голос и распознавание»."
        "old_node" ->
            "Голос недоступен: на компьютере «$machine» старая версия ZenmeRex — " +
                "обновите её, разговор появится с новой."
        "no_chat" -> "Голос недоступен: компьютер «$machine» не открыл этот чат."
        else -> "Голос сейчас недоступен: компьютер «$machine» не на связи. " +
            "Разговор работает, когда он включён."
    }

    /** The shorter line for the face when voice is unavailable. */
    fun faceWords(code: String?, machine: String): String = when (code) {
        "no_stt" -> "Чтобы говорить голосом, включите распознавание речи на компьютере «$machine»"
        "no_tts" -> "Чтобы ассистент отвечал голосом, включите озвучку на компьютере «$machine»"
        "old_node" -> "Чтобы говорить голосом, обновите ZenmeRex на компьютере «$machine»"
        "no_chat" -> "Компьютер «$machine» не открыл этот чат — попробуйте позже"
        else -> "Компьютер «$machine» не на связи — включите его, и можно говорить"
    }
}
