/*
 * Builds the Russian invite text a user sends to a friend and turns JSON invite records into
 * Invite values. publicServer settles which server address to show, and downloadLinks and message
 * both build on it, so every link in the text shares one base. parse reads one JSON object and
 * fills in defaults for absent fields.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.ServerMove
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.serialization.json.JsonElement

/** Приглашения: текст со ссылками на публичный адрес сервера и разбор записей. */
object Invites {
    /**
     * When ServerMove.same says the given server matches the fixed public address, that fixed form
     * is returned; any other server is returned unchanged.
     */
    fun publicServer(server: String): String =
        if (ServerMove.same(server, "https://server.example")) "https://server.example" else server

    fun downloadLinks(server: String): Pair<String, String> {
        val base = publicServer(server)
        return "$base/updates/latest/android" to "$base/updates/latest/windows"
    }

    fun message(code: String, expiresAt: Long, server: String): String {
        val (android, windows) = downloadLinks(server)
        // Formats the expiry as day plus full Russian month name in the device's default time
        // zone, without a year.
        val date = SimpleDateFormat("d MMMM", Locale.forLanguageTag("ru")).format(Date(expiresAt))
        val base = publicServer(server)
        var text = "Привет! Зову тебя в закрытую бету ZenmeRex: агенты Claude, Codex и другие работают " +
            "на твоём компьютере, а писать им можно с телефона.\n\n" +
            "Что нужно: компьютер с Windows и своя подписка Claude или Codex. Сейчас — Windows и Android; " +
            "macOS, Linux и iPhone — позже.\n\n" +
            "1. Скачай ZenmeRex:\n" +
            "• Android — $android\n" +
            "• Windows — $windows\n\n" +
            "2. Открой его и выбери «Создать аккаунт по приглашению». Код: $code (действует до $date)."
        // A server line is added only for servers other than the fixed public address, so default
        // invites don't show it.
        if (base != "https://server.example") {
            text += "\nСервер: $base"
        }
        text += "\n\n3. Сохрани ключ восстановления, который покажет приложение, — без него аккаунт на новом устройстве не вернуть."
        text += "\n\nДальше шаг за шагом (ZenmeRex на компьютере, вход в Claude или Codex, телефон по QR): $base/updates/start"
        return text
    }

    data class Invite(
        val hint: String,
        val note: String?,
        val createdAt: Long,
        val expiresAt: Long,
        val usedAt: Long?,
        val status: String,
    )

    fun parse(o: JsonElement?): Invite? {
        /**
         * A missing or non-string hint drops the whole record as null; timestamps then default to
         * 0, status to "waiting", and note and usedAt stay null.
         */
        val hint = o["hint"].str ?: return null
        return Invite(
            hint = hint,
            note = o["note"].str,
            createdAt = o["createdAt"].long ?: 0L,
            expiresAt = o["expiresAt"].long ?: 0L,
            usedAt = o["usedAt"].long,
            status = o["status"].str ?: "waiting",
        )
    }
}
