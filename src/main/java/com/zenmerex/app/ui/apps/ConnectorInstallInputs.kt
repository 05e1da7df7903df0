/*
 * Renders an editable form for a connector's install plan. Each plan input becomes a label, an
 * optional description and a single-line field, in plan order, followed by a closing note. The
 * caller's mutable map, keyed by input name, holds the field text, and edits are written straight
 * back into it.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField

// Lists the install inputs of a connector, with their labels, descriptions and editable fields.
@Composable
internal fun Plan(plan: MachineConnectors.InstallPlan, values: MutableMap<String, String>) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        for (input in plan.inputs) {
            Column {
                // Required inputs show the bare name, while optional ones get a suffix marking
                // them as optional.
                AppText(
                    input.name + if (input.required) "" else " · необязательно",
                    style = MaterialTheme.typography.titleSmall,
                    fontFamily = FontFamily.Monospace,
                )
                // The description line is drawn only when the input has one, so a null description
                // adds nothing.
                input.description?.let {
                    AppText(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // An input with no entry in the map shows an empty field. Every keystroke
                // overwrites the entry under the input's name, so inputs sharing a name would
                // share one value. A non-null default appears only as a placeholder and is never
                // put into the map.
                AppTextField(
                    value = values[input.name].orEmpty(),
                    onValueChange = { value -> values[input.name] = value },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    placeholder = input.default?.let { { AppText(it) } },
                    visualTransformation = if (input.secret) {
                        // Secret inputs mask the typed text in the field, but the map still holds
                        // the plain value.
                        PasswordVisualTransformation()
                    } else {
                        VisualTransformation.None
                    },
                    singleLine = true,
                )
            }
        }
        // The footer says keys are written only into the settings of the selected shells on the
        // computer.
        AppText(
            "Ключи запишутся только в настройки выбранных оболочек на компьютере — так оболочки хранят ключи своих серверов.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
