package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The chat is open in some other local Claude program (typically Claude Desktop on the PC).
 */
data class ExternalOwner(
    val entrypoint: String?,
    val status: String?,
    val pid: Long? = null,
) {
    /**
     * An "idle" status without a pid does not count as idle.
     */
    val idle: Boolean get() = status == "idle" && pid != null

    /** Where it lives, in Russian — the line the user will see. */
    val where: String
        get() = when (entrypoint) {
            "claude-desktop", "claude-desktop-3p", "remote_desktop" -> "в Claude Desktop"
            "claude-vscode" -> "в VS Code"
            "remote_cowork", "local-agent" -> "в Cowork"
            "cli" -> "в окне команд"
            else -> "в другой программе Claude"
        }

    /** What it is doing, if it says. */
    val doing: String?
        get() = when (status) {
            "busy" -> "отвечает"
            "waiting" -> "ждёт подтверждения"
            "shell" -> "выполняет команду"
            else -> null
        }

    /** One line, e.g. `открыт в Claude Desktop · отвечает`: where it is open, and what it is doing. */
    val label: String
        get() = listOfNotNull("открыт $where", doing).joinToString(" · ")

    /** How to get out — where to go to shut it. */
    val howToClose: String
        get() = when (entrypoint) {
            "claude-desktop", "claude-desktop-3p", "remote_desktop" ->
                "закройте этот чат в Claude Desktop или выйдите из Claude Desktop"
            "claude-vscode" -> "закройте этот чат в VS Code"
            "cli" -> "выйдите из Claude в окне команд (/exit)"
            else -> "закройте этот чат там"
        }

    companion object {
        const val BUSY_HINT = "Claude там сейчас отвечает — дождитесь ответа или остановите его на ПК"

        fun of(e: JsonElement?): ExternalOwner? {
            // A null or non-object element gives no owner rather than an owner with empty fields.
            val o = getObj(e) ?: return null
            return ExternalOwner(o["entrypoint"].getStr(), o["status"].getStr(), o["pid"].getLong())
        }

        /** Error code for a chat held by another owner. */
        const val ERROR = "external_owner_running"

        /** Warning shown before taking the chat over from [owner]. */
        fun takeWarning(owner: ExternalOwner): String =
            "Чат закроется ${owner.where}, переписка сохранится: всё, что там было, " +
                "продолжится здесь, в том же чате. " +
                "Переписка общая: откроете чат там снова — Claude увидит и сообщения отсюда."

        /**
         * The native Claude session id of this chat and its source, or null when the chat is not Claude's
         * or carries no session id.
         */
        fun nativeOf(metadata: JsonObject?, agentId: String?): Pair<String, JsonObject>? {
            val meta: JsonElement? = metadata
            val direct = meta["directSessionV1"]
            val imported = meta["externalHistoryImportV1"]
            // The direct-session provider wins over the imported one; agentId is used only when
            // neither names a provider.
            val providerId = direct["providerId"].getStr() ?: imported["providerId"].getStr() ?: agentId
            // Only Claude chats have a native Claude session.
            if (providerId != "claude") return null
            // Session id order: claudeSessionId, then the direct remote id, then the imported one;
            // with none of them there is no native session.
            val chatId = meta["claudeSessionId"].getStr()
                ?: direct["remoteSessionId"].getStr()
                ?: imported["remoteSessionId"].getStr()
                ?: return null
            // The source follows the same direct-then-imported order, defaulting to a claudeConfig
            // kind when neither block carries one.
            return chatId to (getObj(direct["source"]) ?: getObj(imported["source"]) ?: jsonOf("kind" to "claudeConfig"))
        }
    }
}
