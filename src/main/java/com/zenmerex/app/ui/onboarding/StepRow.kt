/*
 * Builds the rows of the setup wizard: NodeRow for the computer-side ZenmeRex step and StepRow for
 * each installable item. Each one turns a state value into a leading glyph, a subtitle, a subtitle
 * colour and optional buttons, then hands them all to LineRow. Neither function keeps state of its
 * own. Everything is recomputed from the arguments on each recomposition, and colours come from
 * LocalExtraColors. User input goes back only through the step's onAction or the WizardActions
 * callbacks. Once plan.started is true, StepRow's checkboxes stop being editable.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.ui.common.Checkbox
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.theme.LocalExtraColors

@Composable
internal fun NodeRow(step: SetupWizard.NodeStep, started: Boolean) {
    // Only colors.danger is used, to paint the subtitle red when the step has failed.
    val colors = LocalExtraColors.current
    LineRow(
        state = {
            when (step.state) {
                SetupWizard.NodeStep.State.Ready -> Done()
                SetupWizard.NodeStep.State.Waiting -> Ring(null)
                SetupWizard.NodeStep.State.Going -> Ring(step.percent)
                SetupWizard.NodeStep.State.Failed -> Problem()
                SetupWizard.NodeStep.State.Off -> Pending()
                // Before the plan starts, a missing node is drawn as a ticked checkbox with no
                // onChange, so the user cannot untick it. After the start it shows Pending.
                SetupWizard.NodeStep.State.Missing -> if (started) {
                    Pending()
                } else {
                    Checkbox(
                        checked = true, onChange = null, animateSelection = false,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
        },
        title = "ZenmeRex на компьютере",
        subtitle = step.text,
        subtitleColor = if (step.state == SetupWizard.NodeStep.State.Failed) colors.danger else null,
        action = { step.action?.let { RowActionButton(it, onClick = step.onAction) } },
    )
}

// One setup step: its glyph, status line and the actions the row offers.
@Composable
internal fun StepRow(
    item: SetupWizard.Item,
    row: SetupWizard.Row,
    plan: SetupPlans.Plan,
    now: Long,
    actions: WizardActions,
) {
    val colors = LocalExtraColors.current
    // This means the user picked the item in the plan, not that the item is already present.
    val installed = item.id in plan.chosen
    val primary = !plan.started && (
        row == SetupWizard.Row.ToDo || row == SetupWizard.Row.Off ||
            row == SetupWizard.Row.Waiting
        )
    // For Going, a non-null startedAt adds " · " and AgentInstall.elapsed(now - startedAt) to the
    // label. A null startedAt leaves just the label. The Newer and TooOld lines leave out any
    // version value that is null.
    val status = when (row) {
        SetupWizard.Row.Waiting ->
            if (plan.started) "Ждёт ZenmeRex на компьютере"
            else if (installed) "Поставлю, когда ZenmeRex будет на компьютере"
            else "Не ставить"
        SetupWizard.Row.Checking -> "Проверяю на компьютере…"
        SetupWizard.Row.Off -> "Не ставить"
        SetupWizard.Row.ToDo ->
            if (item == SetupWizard.Item.Speech) "Диктовка голосом вместо клавиатуры"
            else if (item.agent) "Поставлю и попрошу войти"
            else "Скачаю выбранный модуль"
        SetupWizard.Row.Queued -> "В очереди"
        is SetupWizard.Row.Going ->
            row.label + row.startedAt
                ?.let { " · ${AgentInstall.elapsed(now - it)}" }.orEmpty()
        is SetupWizard.Row.Newer ->
            "Установлено${row.installed?.let { " $it" }.orEmpty()} · " +
                "есть новее${row.latest?.let { ": $it" }.orEmpty()}"
        is SetupWizard.Row.TooOld ->
            "Установлено${row.installed?.let { " $it" }.orEmpty()} — " +
                "слишком старый для ZenmeRex, нужна версия ${row.minVersion} или новее"
        is SetupWizard.Row.SignIn ->
            // An expired sign-in and a fresh install waiting for sign-in get different status lines.
            if (row.expired) "Вход истёк — войдите заново"
            else "Установлен · войдите в свой аккаунт"
        SetupWizard.Row.Broken -> "Установлен, но не запускается"
        is SetupWizard.Row.Ready -> "Установлено, всё хорошо"
        is SetupWizard.Row.Failed -> row.text
        SetupWizard.Row.Skipped -> "Пропущено"
        is SetupWizard.Row.Unavailable -> row.text
    }
    // Failed and Broken are also the only rows drawn with the Problem glyph.
    val danger = row is SetupWizard.Row.Failed || row == SetupWizard.Row.Broken
    // dim is true only for Off, Skipped and Unavailable, which are the rows with nothing left to
    // install.
    LineRow(
        state = {
            when (row) {
                SetupWizard.Row.Checking -> Ring(null)
                SetupWizard.Row.ToDo ->
                    if (!primary) Ring(null)
                    else Checkbox(
                        checked = installed, onChange = { actions.toggle(item, it) }, animateSelection = primary,
                        modifier = Modifier.size(24.dp),
                    )
                SetupWizard.Row.Queued -> Ring(null)
                is SetupWizard.Row.Going -> Ring(row.percent)
                is SetupWizard.Row.Ready -> Done()
                SetupWizard.Row.Off, SetupWizard.Row.Skipped,
                is SetupWizard.Row.Unavailable -> Checkbox(
                    checked = installed,
                    onChange = if (primary) ({ actions.toggle(item, it) }) else null,
                    animateSelection = primary,
                    modifier = Modifier.size(24.dp),
                )
                is SetupWizard.Row.Failed, SetupWizard.Row.Broken -> Problem()
                is SetupWizard.Row.Newer,
                is SetupWizard.Row.TooOld,
                is SetupWizard.Row.SignIn -> Checkbox(
                    checked = true, onChange = null, animateSelection = primary,
                    modifier = Modifier.size(24.dp),
                )
                SetupWizard.Row.Waiting -> if (primary) Checkbox(
                    checked = installed, animateSelection = primary, onChange = { actions.toggle(item, it) },
                    modifier = Modifier.size(24.dp),
                ) else Ring(null)
            }
        },
        title = item.title,
        subtitle = status,
        subtitleColor = if (danger) colors.danger else null,
        dim = row == SetupWizard.Row.Off || row == SetupWizard.Row.Skipped ||
            row is SetupWizard.Row.Unavailable,
        below = if (SetupWizard.skippable(row, plan.started)) {
            { RowActionButton("Пропустить", onClick = { actions.skip(item) }) }
        } else {
            // Non-skippable rows get no Skip button below. The subtitleLines rule that follows
            // allows two lines only when a row is not skippable and is not Newer, TooOld, SignIn,
            // Broken, Failed or Skipped. Rows that carry a button or show Skipped keep to one
            // line.
            null
        },
        subtitleLines = if (!SetupWizard.skippable(row, plan.started) && row !is SetupWizard.Row.Newer &&
            row !is SetupWizard.Row.TooOld && row !is SetupWizard.Row.SignIn &&
            row != SetupWizard.Row.Broken && row !is SetupWizard.Row.Failed &&
            row != SetupWizard.Row.Skipped
        ) 2 else 1,
        // The one action a row may carry.
        action = {
            when (row) {
                is SetupWizard.Row.Newer ->
                    RowActionButton("Использовать имеющуюся", onClick = { actions.skip(item) })
                is SetupWizard.Row.TooOld ->
                    RowActionButton("Установить новую", onClick = { actions.reinstall(item) })
                is SetupWizard.Row.SignIn ->
                    RowActionButton("Войти", onClick = { actions.signIn(item) })
                // Broken and TooOld both call reinstall. Newer calls skip, so the version already
                // installed is kept. Rows not matched here fall through to else and draw no
                // action.
                SetupWizard.Row.Broken ->
                    RowActionButton("Удалить и поставить заново", onClick = { actions.reinstall(item) })
                is SetupWizard.Row.Failed ->
                    RowActionButton("Повторить", onClick = { actions.retry(item) })
                else -> {}
            }
        },
    )
}
