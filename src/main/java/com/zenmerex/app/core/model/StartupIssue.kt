/*
 * Maps startup failures to a code, a Russian title and an optional action label. It can build a
 * JSON failure record from them and classify raw error messages.
 */
package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonObject

enum class StartupIssue(val code: String, val title: String, val action: String?) {
    Cage("sandbox_not_configured", "Песочница не настроена", "Настроить"),
    Copy("subscription_copy_unreadable", "Рабочая копия подписки повреждена", "Починить"),
    Other("runtime_start_failed", "Не удалось запустить агента на компьютере", null);

    /**
     * Every field is fixed except code and the current epoch-millisecond time.
     */
    fun record(): JsonObject = jsonOf(
        "v" to 1, "scope" to "primary_session", "status" to "failed", "source" to "dependency_failure", "code" to code,
        "occurredAt" to System.currentTimeMillis(),
    )

    companion object {
        // A null message yields null. An exact code match wins; otherwise, substring rules pick
        // Cage or Copy. Other is reached only by its exact code.
        fun of(message: String?) = message?.let { value ->
            entries.firstOrNull { it.code == value } ?: when {
                value.contains("hacage.exe") && value.contains("missing") -> Cage
                value.contains("Connected services resolution failed") && value.contains("materialized") &&
                    (value.contains("history.jsonl") || value.contains("session_index.jsonl")) -> Copy
                else -> null
            }
        }
    }
}
