/*
 * Builds the Russian-language labels, status notes and picker sections shown in chat settings
 * sheets for permission mode, model and reasoning effort. Permission modes are compared through
 * canonicalPermissionMode, so alias spellings resolve to one title and one status check. Effort
 * values map to display names through effortName, and unknown values are shown as they are. The
 * composables take a model list grouped by agent plus the current model and effort, and report
 * choices only through callbacks, so the caller must pass the updated values back in to move the
 * selection.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.canonicalPermissionMode
import com.zenmerex.app.core.model.effortOptionFor
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint

/**
 * Only the "safe-yolo" description depends on the agent: Claude gets its own wording and every
 * other agent, including null, gets the shared text. The extra true argument is set only on the
 * "yolo" entry.
 */
fun permissionOptions(agent: AgentKind?): List<PermissionOption> = listOf(
    PermissionOption(
        "default",
        "Спрашивать",
        "Агент спрашивает перед тем, как менять файлы и запускать программы",
    ),
    PermissionOption(
        "read-only",
        "Только чтение",
        "Агент только читает: ничего не меняет и ничего не запускает",
    ),
    PermissionOption(
        "safe-yolo",
        "Авто в рабочей папке",
        if (agent == AgentKind.claude) {
            "Меняет файлы в рабочей папке сам, а об остальном спрашивает"
        } else {
            "Работает в рабочей папке без вопросов, за её пределы не выходит"
        },
    ),
    PermissionOption(
        "yolo",
        "Полный доступ",
        "Делает всё без вопросов — в том числе может стереть файлы. Включайте, только если полностью доверяете задаче",
        true,
    ),
)

/** Explains why the effective permission mode differs from the chosen one; null when they match. */
fun permissionStatusNote(s: SessionInfo, computer: String?): String? {
    val effective = s.effectivePermissionMode
    // Comparing canonical forms means two spellings of the same mode yield no note.
    if (canonicalPermissionMode(effective) == canonicalPermissionMode(s.permissionMode)) {
        return null
    }
    val current = "Сейчас действует «" + permissionTitle(effective) + "»"
    // When no computer name is known, the text refers to this chat instead of naming a machine.
    val where = computer?.let { "«$it»" } ?: "этого чата"
    // Any permissionLoweredBy value other than the two known reasons, null included, falls to the
    // generic note, whose wording differs only for Codex.
    return when (s.permissionLoweredBy) {
        "pc_setting" -> current + ": на компьютере " + where +
            " выключено «Агенты без подтверждений». Включить можно на нём: ZenmeRex → «Этот компьютер» → «Безопасность»."
        "provider_refused" -> current + ": «" + permissionTitle(s.permissionMode) +
            "» запрещён в настройках Claude на компьютере " + where + "."
        else -> if (s.agent == AgentKind.codex) {
            current + " — выбранный начнёт действовать со следующего ответа агента."
        } else {
            current + " — агент переходит на выбранный."
        }
    }
}

/**
 * Unknown modes come back unchanged as their own title; "plan" has a title here but no entry in
 * permissionOptions.
 */
fun permissionTitle(mode: String): String = when (canonicalPermissionMode(mode)) {
    "safe-yolo" -> "Авто"
    "read-only" -> "Только чтение"
    "plan" -> "План"
    "yolo" -> "Полный доступ"
    "default" -> "Спрашивать"
    else -> mode
}

/**
 * Blank account and effort are dropped before joining, so account "", model "m", effort "high"
 * gives "m · Высокое".
 */
fun runsOnLine(account: String?, modelName: String, effort: String?): String =
    listOfNotNull(
        account?.takeIf { it.isNotBlank() },
        modelName,
        effort?.takeIf { it.isNotBlank() }?.let { effortTitle(it) },
    ).joinToString(" · ")

/**
 * Passing the value as its own fallback means an unrecognised effort such as "turbo" is shown as
 * "turbo".
 */
fun effortTitle(v: String?): String =
    if (v.isNullOrEmpty()) "по умолчанию модели" else effortName(v, v)

fun effortName(value: String, fallback: String): String = when (value) {
    "medium" -> "Среднее"
    "low" -> "Низкое"
    "max" -> "Максимальное"
    "high" -> "Высокое"
    "ultra" -> "Ультра"
    "xhigh" -> "Очень высокое"
    else -> fallback
}

/**
 * A blank group name or "thinking" in any letter case becomes the Russian title.
 */
fun effortGroupTitle(name: String): String =
    if (name.isBlank() || name.equals("thinking", ignoreCase = true)) "Мышление" else name

@Composable
@JvmName("effortGroupRows")
fun EffortGroup(
    models: List<ModelInfo>,
    currentModel: String?,
    effort: String?,
    russianOnly: Boolean,
    onEffort: (String) -> Unit,
) {
    // The id "default" is treated as no chosen model before looking up effort options.
    val option = models.effortOptionFor(currentModel?.takeIf { it != "default" })
    if (option != null && option.choices.isNotEmpty()) {
        // The group description comes from the choice matching the current effort, so it is null
        // when the effort matches none.
        val description = option.choices.firstOrNull { it.value == effort }?.description
        Group(effortGroupTitle(option.name), if (russianOnly) russianDescription(description) else description) {
            option.choices.forEach { choice ->
                ChoiceRow(
                    title = effortName(choice.value, choice.value),
                    description = choice.description,
                    selected = choice.value == effort,
                    onClick = { onEffort(choice.value) },
                )
            }
        }
    } else if (effort != null) {
        // With no selectable options, a set effort is still shown as a read-only hint.
        Hint("Мышление: " + effortTitle(effort))
    }
}
