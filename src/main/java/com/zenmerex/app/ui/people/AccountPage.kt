/*
 * Shows the account screen, where the user edits their display name and sees their username, and
 * saves the name through the client. AccountPage holds the name draft along with busy and error
 * state. The top-bar button passes all three to accountPageSave, which runs the request in the
 * composition's coroutine scope. On success the screen goes back; on failure the error text
 * replaces the hint under the name card.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AccountPage(
    client: HappierClient,
    profile: People.Profile?,
    onBack: () -> Unit,
    onUsername: () -> Unit,
    startError: String? = null,
) {
    val scope = rememberCoroutineScope()
    var name = rememberNameDraft(profile)
    // Read on each recomposition; they drive both the button's enabled state and the hint text.
    val changed = name.changed
    val problem = name.problem
    // While true, the Готово button is disabled, so a second tap cannot start another save.
    val busy = remember { mutableStateOf(false) }
    // Starts as startError so a caller can open the page already showing a message; each save
    // clears it.
    val error = remember { mutableStateOf(startError) }
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        PeopleTopBar("Аккаунт", onBack) {
            // Enabled only when the draft reports a change, has no validation problem and no save
            // is running.
            TextButton(
                onClick = { accountPageSave(scope, client, name, busy, error, onBack) },
                enabled = changed && problem == null && !busy.value,
            ) {
                Text("Готово")
            }
        }
        Column(Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp)) {
            Spacer(Modifier.height(4.dp))
            NameCard(name)
            // A save error takes precedence over the draft's validation problem.
            PeopleHint(error.value ?: problem ?: "Так вас видят друзья — в списке и в чатах.")
            Spacer(Modifier.height(8.dp))
            PeopleCard("Информация о вас") {
                // A null username shows a prompt to set one; otherwise it is prefixed with @, so
                // "ab_1" appears as "@ab_1".
                val username = profile?.username
                PeopleItemRow(
                    value = if (username == null) "Задать имя пользователя" else "@$username",
                    icon = Icons.Outlined.AlternateEmail,
                    rowColor = RowColors.Orange,
                    title = "Имя пользователя",
                    onClick = onUsername,
                )
            }
            PeopleHint("По имени пользователя вас найдут друзья. Латинские буквы, цифры, «_» и «-».")
        }
    }
}

// Saves the joined name; on success goes back, otherwise shows the error.
private fun accountPageSave(
    scope: CoroutineScope,
    client: HappierClient,
    name: NameDraft,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onBack: () -> Unit,
) {
    // Set before launching so the button disables at once, and the old error is cleared so the
    // hint falls back to the validation text.
    busy.value = true
    error.value = null
    scope.launch {
        // Any exception from setName goes to onFailure, and ErrorText.of is given a fallback
        // message.
        runCatching { client.setName(name.joined) }
                .onSuccess { onBack() }
                .onFailure { error.value = ErrorText.of(it, "Не сохранилось") }
        // Runs after either outcome and re-enables the button; on success, onBack has already been
        // called.
        busy.value = false
    }
}
