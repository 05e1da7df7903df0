package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Переключатель «сначала план» над metadata-JSON сессии:
 *  - при включении сохраняет текущий режим в `zenmerexModeBeforePlanV1`
 *    и переводит сессию в `plan`;
 *  - при выключении возвращает сохранённый режим (или `default`) и стирает сохранённое.
 * Всегда обновляет `permissionModeUpdatedAt`.
 */
object PlanFirst {
    const val BEFORE = "homeagentModeBeforePlanV1"

    fun apply(meta: JsonObject, on: Boolean, now: Long): JsonObject {
        val current = meta["permissionMode"].getStr()
        val beforePlan = meta[BEFORE].getStr()?.takeIf { it.isNotBlank() }
        // Turning off never lands in plan: a saved `acceptEdits` is restored, but a saved `plan`,
        // blank or missing value gives `default`.
        val target = if (on) "plan" else beforePlan?.takeIf { it != "plan" } ?: "default"
        // Only a non-plan current mode is recorded, so enabling twice never replaces the real
        // pre-plan mode with plan.
        val remember: JsonElement? = when {
            on && current != null && current != "plan" -> JsonPrimitive(current)
            on -> meta[BEFORE] // режим уже plan или не задан — сохранённое не трогаем
            else -> null // выкл — стираем запомненное
        }
        return meta
            .with("permissionMode", JsonPrimitive(target))
            .with("permissionModeUpdatedAt", JsonPrimitive(now))
            .with(BEFORE, remember)
    }
}
