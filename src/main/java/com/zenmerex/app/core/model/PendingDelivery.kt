package com.zenmerex.app.core.model

import com.zenmerex.app.core.net.HttpException
import kotlinx.serialization.json.JsonElement

/**
 * Правила доставки записей очереди агенту: статус, причина блокировки и понятные фразы для отказов.
 */
object PendingDelivery {

    /** Текст для ответа 409 на удаление записи очереди. */
    const val DELETE_WHILE_DELIVERING: String =
        "Сообщение уже передаётся агенту — убрать его можно, когда доставка закончится. " +
            "Если оно зависло, остановите чат («Остановить» в профиле)"

    /** Причины блокировки, при которых агент мог уже получить сообщение. */
    private val mayHaveReachedAgent: Set<String> = setOf(
        "ambiguous_terminal_delivery",
        "delivery_outcome_uncertain",
        "unknown",
    )

    /** Статус доставки: из `deliveryStatus.status`, иначе из `deliveryState`. */
    fun status(row: JsonElement?): String? =
        row["deliveryStatus"]["status"].str ?: row["deliveryState"].str

    /**
     * An explicit deliveryBlockedReason wins. Otherwise the reason is read from deliveryStatus
     * only when its status is "blocked", so a reason under any other status is ignored.
     */
    fun blockedReason(row: JsonElement?): String? =
        row["deliveryBlockedReason"]?.str
            ?: row["deliveryStatus"]?.let { if (it["status"]?.str == "blocked") it["reason"]?.str else null }

    /**
     * A reason alone marks the item blocked, even if deliveryStatus says something other than
     * "blocked".
     */
    fun isBlocked(item: PendingItem): Boolean =
        item.deliveryStatus == "blocked" || item.deliveryBlockedReason != null

    /**
     * A blocked item with no reason is treated as "unknown", so it counts as possibly received by
     * the agent. Unblocked items never count.
     */
    fun mayHaveReachedAgent(item: PendingItem): Boolean =
        isBlocked(item) && (item.deliveryBlockedReason ?: "unknown") in mayHaveReachedAgent

    /**
     * Ответ 409 на удаление записи очереди заменяется понятной фразой [DELETE_WHILE_DELIVERING];
     * прочие ошибки пробрасываются как есть.
     */
    suspend fun <T> explainDelete(block: suspend () -> T): T = try {
        block()
    } catch (e: HttpException) {
        // Only 409 is reworded, and the HTTP error is kept as the cause. Every other status is
        // rethrown unchanged.
        if (e.code == 409) throw IllegalStateException(DELETE_WHILE_DELIVERING, e) else throw e
    }

    /** Понятная фраза для причины блокировки доставки. */
    fun reasonText(reason: String?): String = when (reason) {
        "terminal_composer_draft" -> "в окне команд агента есть несохранённый ввод"
        "delivery_outcome_uncertain", "ambiguous_terminal_delivery" -> "неизвестно, получил ли его агент"
        "unsupported_action" -> "агент не поддерживает такой способ отправки"
        "provider_unavailable_before_acceptance" -> "сервис агента был недоступен"
        "provider_rejected_before_acceptance" -> "сервис агента не принял сообщение"
        "terminal_host_unreachable" -> "терминал агента недоступен"
        "conditional_steer_unavailable", "steering_unavailable" -> "дополнить текущий ход сейчас нельзя"
        "runtime_config_blocked" -> "настройки агента не дают его запустить"
        "runtime_disposed_before_delivery" -> "агент остановился раньше, чем получил сообщение"
        "attempt_expired_before_write" -> "доставка не успела начаться"
        "payload_too_large" -> "сообщение слишком большое"
        "invalid_prompt_text" -> "агент не принимает такой текст"
        "manual_user_handled" -> "отмечено как обработанное"
        else -> "причина неизвестна"
    }
}
