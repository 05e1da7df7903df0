/*
 * Builds the request in three steps: the schedule becomes a JSON object chosen by its kind, the
 * prompt, agent and folder are sealed into one template, and both join the plain fields. The body
 * then goes to the create or the update path, depending on whether existing is null.
 */
package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import java.net.URLEncoder

/**
 * Сохраняет расписание на сервере: новое — POST /v1/automations, существующее — POST
 * /v1/automations/{id}. Задание (текст, агент, папка) уходит запечатанным ключом аккаунта, как
 * его читает HappierClient.listAutomations; сервер видит только имя, расписание и компьютер.
 */
suspend fun HappierClient.saveAutomation(
    existing: HappierClient.Automation?,
    name: String,
    prompt: String,
    schedule: HappierClient.Schedule,
    enabled: Boolean,
    agent: String?,
    machineId: String?,
    directory: String?,
    sessionId: String?,
) {
    // A cron schedule without its own timezone is sent with the device's default zone id.
    val scheduleJson = when (schedule) {
        is HappierClient.Schedule.Cron -> jsonOf("kind" to "cron", "expr" to schedule.expr, "timezone" to (schedule.timezone ?: java.util.TimeZone.getDefault().id))
        is HappierClient.Schedule.Interval -> jsonOf("kind" to "interval", "everyMs" to schedule.everyMs)
        HappierClient.Schedule.Manual -> jsonOf("kind" to "manual")
    }
    val template = AccountScoped.seal(
        jsonOf("prompt" to prompt, "agent" to agent, "directory" to directory),
        creds.machineKey, AccountScoped.KIND_AUTOMATION_TEMPLATE,
    )
    val body = jsonOf(
        "name" to name, "enabled" to enabled, "schedule" to scheduleJson, "template" to template,
        "machineId" to machineId, "existingSessionId" to sessionId,
    )
    // URLEncoder writes spaces as "+", so they are turned into "%20" for the path, and id "a b"
    // becomes "a%20b".
    if (existing == null) post("/v1/automations", body)
    else post("/v1/automations/" + URLEncoder.encode(existing.id, "UTF-8").replace("+", "%20"), body)
}
