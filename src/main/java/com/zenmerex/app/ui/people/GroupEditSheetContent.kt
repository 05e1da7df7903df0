/*
 * Builds the body of the group editing sheet: a photo picker row, a title editor with validation,
 * an optional extra card, an error notice and a busy spinner. Busy and error live in MutableState
 * objects owned by the caller, so the sheet redraws when they change. groupAct runs a suspend
 * operation with those same flags: it sets busy and clears the error, launches the operation, then
 * reports success or shows the failure text.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.PeopleGroups
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.EditValueRow
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.Notice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs an operation with the busy flag set; a failure is shown as the error text.
private fun CoroutineScope.groupAct(
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    onDone: () -> Unit,
    finish: Boolean = true,
    op: suspend () -> Unit,
) {
    // Both flags are set before launch, so the spinner appears and any old error disappears right
    // away.
    setBusy(true)
    setError(null)
    launch {
        runCatching { op() }
            .onSuccess { if (finish) onDone() }
            .onFailure { setError(ErrorText.of(it, "Не сохранилось")) }
        // This runs after both success and failure, because runCatching turns a thrown exception
        // into a result. On success it runs after onDone.
        setBusy(false)
    }
}

/**
 * Содержимое шита редактирования группы: выбор фото, название, дополнительная карточка,
 * текст ошибки и индикатор занятости.
 */
@Composable
internal fun ColumnScope.GroupEditSheetContent(
    client: HappierClient,
    groupId: String,
    title: String,
    choice: PhotoChoice,
    hasPhoto: Boolean,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    extraContent: @Composable (() -> Unit)? = null,
) {
    // These delegates read the caller's state, so this content recomposes whenever busy or error
    // changes.
    val busy by busyState
    val error by errorState
    Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AppText("Изменить группу", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 8.dp))

        PeopleCard {
            PeopleItemRow(
                title = if (hasPhoto) "Изменить фото" else "Выбрать фото",
                icon = Icons.Outlined.AddAPhoto,
                color = RowColors.Blue,
                onClick = remember(choice) { { if (!busy) choice.open() } },
            )
        }

        PeopleCard {
            EditValueRow(
                "Название", title,
                onSave = { newTitle -> client.renameGroup(groupId, newTitle) },
                icon = Icons.Outlined.Edit, hue = Hue.Blue,
                check = { v ->
                    val flat = v.replace('\n', ' ')
                    when {
                        // The null-title check runs first, on text with newlines turned into
                        // spaces. The length limit counts the raw input, newlines included, so 129
                        // characters are rejected.
                        PeopleGroups.normalizeTitle(flat) == null -> "Назовите группу"
                        v.length > 128 -> "Не длиннее 128 знаков"
                        else -> null
                    }
                },
                placeholder = "Название группы",
            )
        }

        // The extra card appears only when the caller passes content.
        if (extraContent != null) {
            PeopleCard { extraContent() }
        }

        // A null error shows no notice.
        error?.let { Notice(it, isError = true) }
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(20.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}
