/*
 * Builds the editable name section of the people screens. rememberNameDraft turns a profile into a
 * NameDraft, and NameCard binds the draft's first and last values to two ProfileLine inputs.
 * ProfileLine is a styled single-line text field with an optional prefix and a placeholder hint.
 * The field callbacks write into the draft itself, so edits stay in that object until the
 * profile's name changes. A top-bar action shows either a progress spinner or a save check button.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.common.AppBasicTextField
import com.zenmerex.app.ui.common.IconButton

@Composable
fun rememberNameDraft(profile: People.Profile?): NameDraft {
    // Keyed on the profile's name fields, so the split reruns only when one of them changes.
    val (first, last) = remember(profile?.firstName, profile?.lastName) { splitName(profile) }
    // A new draft replaces typed edits only when the split result changes; otherwise the same
    // object, with its edits, survives recomposition.
    return remember(first, last) { NameDraft(first, last) }
}

@Composable
fun NameCard(name: NameDraft) {
    PeopleCard(title = "Ваше имя") {
        // Assigns straight into the draft; ProfileLine has already turned newlines into spaces and
        // applied the 64-character cap.
        ProfileLine(value = name.first, onValue = { name.first = it }, hint = "Имя")
        PeopleDivider()
        ProfileLine(value = name.last, onValue = { name.last = it }, hint = "Фамилия (необязательно)")
    }
}

@Composable
fun ProfileLine(
    value: String,
    onValue: (String) -> Unit,
    hint: String,
    prefix: String? = null,
    username: Boolean = false,
) {
    AppBasicTextField(
        value = value,
        // Keeps the value on one line and caps its length (32 for usernames, 64 otherwise).
        onValueChange = { raw -> onValue(raw.replace('\n', ' ').take(if (username) 32 else 64)) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 20.dp, vertical = 15.dp),
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge.copy(
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 17.sp,
            lineHeight = 22.sp,
        ),
        keyboardOptions = if (username) {
            KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false)
        } else {
            KeyboardOptions(capitalization = KeyboardCapitalization.Words)
        },
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { inner ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (prefix != null) {
                    // The two trailing spaces separate the prefix from the typed text.
                    Text("$prefix  ", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 17.sp)
                }
                // The hint sits under the inner field in the same Box and disappears once any
                // character is typed.
                Box { if (value.isEmpty()) Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), fontSize = 17.sp); inner() }
            }
        },
    )
}

@Composable
private fun RowScope.AccountPageTopBarAction(
    isSaving: Boolean,
    canSave: Boolean,
    validationError: String?,
    onSave: () -> Unit,
) {
    if (isSaving) {
        CircularProgressIndicator(Modifier.padding(12.dp).size(22.dp), strokeWidth = 2.dp)
    } else {
        // Enabled only when the caller allows saving and there is no validation message; the tint
        // repeats that test so a disabled button looks muted.
        IconButton(onClick = onSave, enabled = canSave && validationError == null) {
            Icon(Icons.Outlined.Check, "Сохранить", tint = if (canSave && validationError == null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
