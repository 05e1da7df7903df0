/*
 * Builds the app's dialog and confirmation surfaces in Compose: an alert dialog, the row of
 * buttons under it, sheets that confirm a removal, and a row that edits one value in a sheet.
 * AlertDialog stacks icon, title and body, then hands its button slots to DialogButtons.
 * DialogButtons gives each button a LocalDialogRole so the button can style itself, and lays the
 * buttons out as an end-aligned text row or as equal-width pills, as LocalKitLook decides.
 * ConfirmByTypingSheet unlocks its danger pill only when phraseTyped accepts the entry.
 * EditValueRow keeps its draft, busy flag and save error only while its sheet is open.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.zenmerex.app.ui.theme.LocalAppTokens
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Role of the dialog button currently being composed: its kind and whether the kit draws dialog
 * buttons as text. Provided by [DialogButtons] around each button; null outside a dialog.
 */
val LocalDialogRole = staticCompositionLocalOf<DialogRole?> { null }

// One shape for every dialog.
private val DIALOG_SHAPE = RoundedCornerShape(30.dp)

/**
 * The app's dialog: an optional icon, title and body above [DialogButtons]; [danger] marks the
 * confirm action as destructive.
 */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    icon: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
    danger: Boolean = false,
    neutralButton: @Composable (() -> Unit)? = null,
) {
    // The dialog's dismissal and window behaviour come only from the caller's onDismissRequest and
    // properties; nothing here refuses or delays a dismiss.
    Dialog(onDismissRequest = onDismissRequest, properties = properties) {
        // The width stays between 280 and 460 dp whatever the content measures, and paneTitle
        // gives accessibility services a name for the window.
        Surface(
            modifier = modifier
                .widthIn(min = 280.dp, max = 460.dp)
                .semantics { paneTitle = "Диалог" },
            shape = DIALOG_SHAPE,
            color = dialogColor(),
            shadowElevation = 12.dp,
        ) {
            OnCard {
                // The bottom padding is 4 dp smaller than the other sides because the buttons
                // already bring their own 20 dp top padding.
                Column(Modifier.padding(start = 22.dp, end = 22.dp, top = 22.dp, bottom = 18.dp)) {
                    // Lead icon (optional).
                    if (icon != null) {
                        Box(Modifier.align(Alignment.CenterHorizontally).padding(bottom = 12.dp)) {
                            // The icon is tinted with the secondary color through
                            // LocalContentColor, so icons that read the content color pick it up
                            // without a tint argument.
                            CompositionLocalProvider(
                                LocalContentColor provides MaterialTheme.colorScheme.secondary,
                            ) { icon() }
                        }
                    }
                    // Title — compact and bold, centered under an icon.
                    if (title != null) {
                        // With an icon the title is centered under it; without one it starts at
                        // the leading edge like the body text.
                        Box(Modifier.align(if (icon != null) Alignment.CenterHorizontally else Alignment.Start)) {
                            ProvideTextStyle(
                                MaterialTheme.typography.titleLarge.copy(
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 25.sp,
                                ),
                            ) { title() }
                        }
                    }
                    // Body — spaced from the title only when there is one.
                    if (text != null) {
                        Box(
                            // Takes the remaining height without filling it, so a long body can't push
                            // the buttons off the dialog.
                            Modifier
                                .weight(1f, fill = false)
                                .padding(top = if (title != null) 10.dp else 0.dp),
                        ) {
                            // The body gets the muted onSurfaceVariant color and a 15/21 sp style,
                            // unlike the title, which keeps the inherited content color.
                            CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurfaceVariant) {
                                ProvideTextStyle(
                                    MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp, lineHeight = 21.sp),
                                ) { text() }
                            }
                        }
                    }
                    // Buttons.
                    DialogButtons(Modifier.padding(top = 20.dp), confirmButton, dismissButton, neutralButton, danger)
                }
            }
        }
    }
}

/**
 * The dialog's surface tone: the tokens' card2 in a dark theme, the card color otherwise, and the
 * scheme's surfaceContainerHigh when no app tokens are provided.
 */
@Composable
private fun dialogColor(): Color {
    val t = LocalAppTokens.current
    // With tokens present, a dark theme picks card2 and a light one picks cardColor(); without
    // tokens the inner expression is null and the elvis falls back to surfaceContainerHigh.
    return (if (t != null) { if (t.dark) t.card2 else cardColor() } else null) ?: MaterialTheme.colorScheme.surfaceContainerHigh
}

/**
 * Lays out the dialog's buttons in the order dismiss, neutral, confirm, each under its
 * [LocalDialogRole]; text buttons or pills as the kit look says.
 */
@Composable
fun DialogButtons(
    modifier: Modifier,
    confirm: @Composable () -> Unit,
    dismiss: (@Composable () -> Unit)?,
    neutral: (@Composable () -> Unit)?,
    danger: Boolean,
) {
    // Read once here so that every button's role and the choice between the two layouts below
    // agree.
    val textDialogButtons = LocalKitLook.current.textDialogButtons
    // listOfNotNull drops absent slots but keeps their order, so confirm is always last; for
    // example, with no neutral button the list holds dismiss, then confirm. Only confirm can take
    // the Danger kind, and dismiss and neutral are always Secondary.
    val roles = listOfNotNull(
        dismiss?.let { DialogRole(ButtonKind.Secondary, textDialogButtons) to it },
        neutral?.let { DialogRole(ButtonKind.Secondary, textDialogButtons) to it },
        DialogRole(
            if (danger) ButtonKind.Danger else ButtonKind.Primary,
            textDialogButtons,
        ) to confirm,
    )
    if (textDialogButtons) {
        // Each slot is wrapped in its own role provider, so a button reads the role meant for it
        // and not a neighbour's.
        Layout(
            contents = roles.map { (role, button) ->
                @Composable {
                    CompositionLocalProvider(LocalDialogRole provides role) {
                        button()
                    }
                }
            },
            modifier = modifier.fillMaxWidth(),
        ) { measurables, constraints ->
            // Text buttons share one end-aligned row.
            val gap = 8.dp.roundToPx()
            // Minimum constraints are cleared so each text button measures at its natural width
            // instead of being stretched to the row.
            val placeables = measurables.flatten().map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
            // The row is as tall as its tallest button, and shorter ones are centered vertically
            // in it; if nothing emits a node, the height is 0.
            val height = placeables.maxOfOrNull { it.height } ?: 0
            layout(constraints.maxWidth, height) {
                var x = constraints.maxWidth
                // Placing from the last button backwards packs them against the end edge. For
                // example, with maxWidth 300 px, an 8 px gap and buttons of 80 and 60 px, confirm
                // goes at 240 and dismiss at 240 − 8 − 80 = 152; placeRelative mirrors these
                // positions in right-to-left layouts.
                placeables.asReversed().forEach { placeable ->
                    x -= placeable.width
                    placeable.placeRelative(x, (height - placeable.height) / 2)
                    x -= gap
                }
            }
        }
    } else {
        Layout(
            contents = roles.map { (role, button) ->
                @Composable {
                    CompositionLocalProvider(LocalDialogRole provides role) {
                        button()
                    }
                }
            },
            modifier = modifier.fillMaxWidth(),
        ) { measurables, constraints ->
            // Pills split the row into equal widths.
            val gap = 10.dp.roundToPx()
            // Each slot can emit more than one layout node; every node counts as its own pill in
            // the split below.
            val buttons = measurables.flatten()
            // Clamping to at least 1 keeps the division below from dividing by zero when no slot
            // emits a node.
            val count = buttons.size.coerceAtLeast(1)
            // Width per pill is the row minus the gaps, split evenly. For example, 300 px with a
            // 10 px gap and two pills gives (300 − 10) / 2 = 145. Integer division can leave a
            // pixel or two unused at the end, and the value is clamped at 0 so a very narrow row
            // never yields a negative width.
            val width = ((constraints.maxWidth - gap * (count - 1)) / count).coerceAtLeast(0)
            val placeables = buttons.map { it.measure(constraints.copy(minWidth = width, maxWidth = width, minHeight = 0)) }
            val height = placeables.maxOfOrNull { it.height } ?: 0
            layout(constraints.maxWidth, height) {
                // Each pill starts one pill width plus one gap after the previous one: with the
                // numbers above, at 0 and 155.
                placeables.forEachIndexed { index, placeable ->
                    placeable.placeRelative(index * (width + gap), (height - placeable.height) / 2)
                }
            }
        }
    }
}

/**
 * Destructive-confirmation sheet: the [title], an optional one-line [note], the destructive
 * [action] (which dismisses the sheet, then confirms) and a keep option that dismisses.
 * [pills] shows both as full-width pills instead of a [ConfirmRemoveGroup].
 */
@Composable
fun ConfirmRemoveSheet(
    title: String,
    action: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    note: String? = null,
    pills: Boolean = false,
) {
    AdaptiveSheet(onDismiss = onDismiss) {
        if (pills) {
            Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                AppText(title, style = MaterialTheme.typography.titleLarge)
                if (note != null) AppText(note, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.size(4.dp))
                // Dismissing before confirming closes the sheet first. Keying remember on both
                // callbacks means a caller passing new lambdas gets a fresh combined lambda
                // instead of stale ones.
                val closeConfirm = remember(onDismiss, onConfirm) { { onDismiss(); onConfirm() } }
                // The destructive pill comes first and the keep pill, which only dismisses, comes
                // second; the keep pill's label is fixed here, not taken from the caller.
                PillButton(action, onClick = closeConfirm, modifier = Modifier.fillMaxWidth(), kind = ButtonKind.Danger)
                PillButton("Оставить", onClick = onDismiss, modifier = Modifier.fillMaxWidth(), kind = ButtonKind.Secondary)
            }
        } else {
            Column(
                Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AppText(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
                // Same dismiss-then-confirm order as the pill layout, so either look leaves the
                // sheet closed before the removal runs.
                val closeConfirm = remember(onDismiss, onConfirm) { { onDismiss(); onConfirm() } }
                ConfirmRemoveGroup(action = action, onConfirm = closeConfirm, onKeep = onDismiss, note = note)
            }
        }
    }
}

/**
 * Normalized form of a typed confirmation phrase, so the match is forgiving of real typing but
 * still obviously intentional: case-insensitive (ё/е treated alike), runs of whitespace
 * collapsed, the comma+space inside a phrase normalized ("a,b" == "a, b"), trimmed.
 */
private fun phraseTypedNorm(s: String): String = s
    .lowercase()
    .replace('ё', 'е')
    .replace(Regex("""\s*,\s*"""), ", ")
    .replace(Regex("""\s+"""), " ")
    .trim()

/** True only when [typed] matches [phrase] after normalization; an empty entry never confirms. */
fun phraseTyped(typed: String, phrase: String): Boolean {
    // The rules apply in order: lowercase, ё to е, every comma with the spaces around it becomes
    // ", ", whitespace runs collapse to one space, then the ends are trimmed. For example, "
    // Delete,ALL   now " becomes "delete, all now".
    val n = phraseTypedNorm(typed)
    // The typed side is checked for emptiness on its own, so even an empty or whitespace-only
    // phrase can't be confirmed by an empty field.
    return n.isNotEmpty() && n == phraseTypedNorm(phrase)
}

/**
 * Destructive confirmation that demands typing an exact [phrase] before the danger pill unlocks.
 * Same sheet anatomy as [ConfirmRemoveSheet], with the caller's [text] and [prompt] above the
 * field.
 *
 * While [busy] the field and both buttons are locked and the sheet can't be dismissed. The typed
 * draft is `rememberSaveable`, so a configuration change mid-confirmation doesn't reset it.
 */
@Composable
fun ConfirmByTypingSheet(
    title: String,
    text: String,
    phrase: String,
    action: String,
    busy: Boolean,
    error: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismiss: String = "Отмена",
    prompt: String = "Чтобы удалить, впишите:",
) {
    // The draft starts empty each time this sheet enters composition; only a configuration change
    // carries it over.
    var typed by rememberSaveable { mutableStateOf("") }
    // A busy sheet refuses its own dismissal while the delete is in flight.
    val closeOnDismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    // busy is forwarded to the sheet as well as checked in closeOnDismiss.
    AdaptiveSheet(onDismiss = closeOnDismiss, busy = busy) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AppText(title, style = MaterialTheme.typography.titleLarge)
            AppText(text)
            AppText(prompt, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The phrase stands out from the running text: larger and semibold.
            AppText(phrase, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The setter is remembered without keys because it only writes to the state delegate
            // above, which stays the same for the whole composition.
            val onTypedChange = remember { { value: String -> typed = value } }
            AppTextField(
                value = typed, onValueChange = onTypedChange, modifier = Modifier.fillMaxWidth(),
                enabled = !busy, singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
            )
            // The caller's error is shown as given and is neither cleared nor changed by typing
            // here.
            if (error != null) AppText(error, color = MaterialTheme.colorScheme.error)
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The cancel pill calls onDismiss directly; it is disabled while busy, so it can't
                // get past the busy rule that closeOnDismiss applies to other dismissals.
                PillButton(dismiss, onClick = onDismiss, modifier = Modifier.weight(1f), kind = ButtonKind.Secondary, enabled = !busy)
                // The danger pill needs both an idle sheet and a matching phrase; its label
                // switches to a progress text while busy, and onConfirm itself never checks the
                // phrase, so this enabled flag is the only gate.
                PillButton(
                    if (busy) "Удаляю…" else action,
                    onClick = onConfirm, modifier = Modifier.weight(1f),
                    kind = ButtonKind.Danger, enabled = !busy && phraseTyped(typed, phrase),
                )
            }
        }
    }
}

/** Destructive action first, keep second — both as [ActionRow]s in a [Group] ([title] and
 *  [note], when given, go to the group). */
@Composable
fun ConfirmRemoveGroup(
    action: String,
    onConfirm: () -> Unit,
    onKeep: () -> Unit,
    note: String? = null,
    title: String? = null,
) {
    // title and note are passed to the Group unchanged; both may be null.
    Group(title, note) {
        // Only the destructive row is highlighted; the keep row below calls onKeep and nothing
        // else.
        ActionRow(action, Icons.Outlined.Delete, highlight = true, onClick = onConfirm)
        RowDivider()
        ActionRow("Оставить", Icons.Outlined.Close, onClick = onKeep)
    }
}

/**
 * A row showing the current value that opens a sheet to edit it. [onSave] runs in the sheet's
 * coroutine scope; [check] returns a warning that blocks saving, or null. [shown] formats the
 * value for the row; a set [secret] is only reported as set. [default], when given, adds a
 * reset-to-default pill.
 */
@Composable
fun EditValueRow(
    title: String,
    value: String,
    onSave: suspend (String) -> Unit,
    icon: ImageVector? = null,
    hue: Hue = Hue.Grey,
    shown: (String) -> String = { it.ifBlank { "Не задано" } },
    default: String? = null,
    check: (String) -> String? = { null },
    label: String? = null,
    placeholder: String? = null,
    multiline: Boolean = false,
    secret: Boolean = false,
    number: Boolean = false,
    hint: String? = null,
) {
    // Plain remember, not saveable: a configuration change closes the sheet and drops the draft.
    var showSheet by remember { mutableStateOf(false) }
    // Short result message shown on the row itself.
    var said by remember { mutableStateOf<String?>(null) }
    // The message clears itself after three seconds.
    LaunchedEffect(said) { if (said != null) { delay(3000); said = null } }
    // A set secret is never shown, only reported as set.
    val shownText = if (secret && value.isNotBlank()) "Задан" else shown(value)
    // The row shows either the masked secret text or the caller's formatter, with the temporary
    // result message passed alongside.
    NavRow(title, said, icon, shownText, hue, onClick = { showSheet = true })

    if (showSheet) {
        // These states live inside the showSheet branch, so closing the sheet forgets them. Each
        // opening starts a fresh draft from the current value, with no busy flag and no old error.
        val draft = remember { mutableStateOf(value) }
        val busy = remember { mutableStateOf(false) }
        val sheetError = remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()
        // The check runs again on every recomposition against the current draft, so its warning
        // follows each keystroke.
        val err = check(draft.value)
        // True once the draft differs from the saved value.
        val changed = draft.value != value
        // A request to close is ignored while a save is running; otherwise it just hides the sheet
        // and keeps no draft.
        val onDismiss = remember { { if (!busy.value) showSheet = false } }
        // Editing clears the last save error, so a failed save's message stays only until the user
        // types again.
        val onChange = remember { { v: String -> draft.value = v; sheetError.value = null } }
        // The sheet can't be dismissed while a save is running.
        AdaptiveSheet(onDismiss = onDismiss, busy = busy.value) {
            Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AppText(title, style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
                // Optional hint above the field.
                if (hint != null) AppText(hint, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, style = androidx.compose.material3.MaterialTheme.typography.bodyMedium)
                // Label, placeholder and supporting text are only built when there is something to
                // show, so the field gets null slots otherwise.
                val faceLabel = label?.let { @Composable { AppText(it) } }
                val facePlaceholder = placeholder?.let { @Composable { AppText(it) } }
                // The check's warning wins over the last save error.
                val face = err ?: sheetError.value
                val taper = face?.let { @Composable { AppText(it) } }
                val field: VisualTransformation =
                    if (secret) PasswordVisualTransformation()
                    else VisualTransformation.None
                // Number mode changes only the keyboard type, not what is accepted; multiline
                // gives 4 to 10 visible lines, otherwise a single line. The field is marked as an
                // error for either a failed check or a failed save.
                AppTextField(value = draft.value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), enabled = !busy.value, label = faceLabel, placeholder = facePlaceholder, supportingText = taper, isError = err != null || sheetError.value != null, visualTransformation = field, keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default, singleLine = !multiline, maxLines = if (multiline) 10 else 1, minLines = if (multiline) 4 else 1)
                // Save is the trailing button; the optional reset-to-default pill sits to its left.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    if (default != null) {
                        // Disabled at the default — nothing to reset.
                        val reset = remember(default) { { draft.value = default; sheetError.value = null } }
                        // Reset only copies the default into the draft and clears the error;
                        // nothing is saved until the save pill is pressed.
                        PillButton("Сбросить к умолчанию", reset, Modifier.weight(1f), kind = ButtonKind.Secondary, enabled = !busy.value && draft.value != default)
                    }
                    val saveLabel = if (busy.value) "Сохраняю…" else "Готово"
                    // Keyed on scope and onSave only; the draft state is read when the
                    // coroutine runs, so the latest typed text is saved even though the lambda is
                    // not rebuilt on each keystroke.
                    val save: () -> Unit = remember(scope, onSave) { {
                        // Setting busy before launching disables the pills and the field on the
                        // next frame, so a second tap can't start a second save.
                        busy.value = true
                        scope.launch {
                            try {
                                onSave(draft.value)
                                // On success the sheet closes and the row shows a short
                                // confirmation, which the LaunchedEffect above clears three
                                // seconds later.
                                showSheet = false
                                said = "Сохранено"
                            } catch (e: CancellationException) {
                                // Rethrown so that cancelling the scope, which happens when the
                                // sheet leaves composition, ends the coroutine quietly instead of
                                // showing as a save error.
                                throw e
                            } catch (e: Exception) {
                                // Any other failure keeps the sheet open with the exception's
                                // message, or a fixed fallback when the message is null.
                                sheetError.value = e.message ?: "Не сохранено"
                            } finally {
                                // Runs after success, failure or cancellation, so the busy flag
                                // can't stay set.
                                busy.value = false
                            }
                        }
                    } }
                    // Save is blocked only while busy or while the check returns a warning; an
                    // unchanged value can still be saved.
                    PillButton(saveLabel, save, Modifier.weight(1f), enabled = !busy.value && err == null)
                }
            }
        }
    }
}
