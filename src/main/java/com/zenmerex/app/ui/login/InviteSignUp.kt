/*
 * Compose screens for creating an account from an invite code and then showing its recovery key.
 * InviteSignUp keeps the typed code, a busy flag, an error message and the creation result in
 * remembered state. submit() runs the account creation in a coroutine and stores either the
 * credentials paired with the raw key bytes, or an error text. Once a result is stored, the form
 * is replaced by RecoveryKeyStep, which formats and shows the key and lets the user copy it.
 * onDone receives the credentials only when the user confirms the key is saved.
 */
package com.zenmerex.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.largeTitleStyle
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.theme.MonoFamily

import kotlinx.coroutines.launch

/** Шаг создания аккаунта по коду приглашения. Если передан [startCode],
 *  он подставляется в поле кода. После создания показывается ключ
 *  восстановления. */
@Composable
fun InviteSignUp(
    server: String,
    onDone: (Credentials) -> Unit,
    onBack: () -> Unit,
    startCode: String? = null,
    title: String? = null,
    warning: (@Composable () -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf(startCode ?: "") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the credentials and raw key bytes returned by createAccount. A non-null value switches
    // the whole screen to the recovery step, and nothing sets it back to null here.
    val created = remember { mutableStateOf<Pair<Credentials, ByteArray>?>(null) }

    // The 16 dp side padding applies only when a title is given, which is also when the PageBar is
    // drawn. Without a title the caller is expected to handle layout.
    val pad = if (title != null) 16.dp else 0.dp

    fun submit() {
        // Blocks blank codes and a second request while one is running. This matters because the
        // keyboard Done action calls submit() directly and bypasses the button's enabled state.
        if (code.value.isBlank() || busy.value) return
        busy.value = true
        error.value = null
        // The scope comes from rememberCoroutineScope, so the request is cancelled if this
        // composable leaves composition. code.value is read when the coroutine runs.
        scope.launch {
            try {
                val result = AuthService.createAccount(
                    AuthService.normalizeServerUrl(server),
                    code.value
                )
                created.value = result
            } catch (e: Exception) {
                // Any exception is turned into user-facing text by signUpError. The finally block
                // clears busy on both success and failure, so the button and Done action work
                // again after an error.
                error.value = AuthService.signUpError(e)
            } finally {
                busy.value = false
            }
        }
    }

    // The state value is copied into a local so the null check smart-casts. A State property's
    // value cannot be smart-cast directly.
    val createdKey = created.value
    if (createdKey != null) {
        Column(modifier = Modifier.padding(horizontal = pad).padding(top = if (title != null) 24.dp else 0.dp)) {
            RecoveryKeyStep(
                key = SecretKeyFormat.format(createdKey.second),
                onSaved = { onDone(createdKey.first) }
            )
        }
        // The early return leaves out the form and the PageBar, so the recovery step offers no
        // back navigation.
        return
    }

    if (title != null) {
        PageBar(title = title, onBack = onBack, compact = true)
    }
    Column(
        modifier = Modifier
            .padding(horizontal = pad)
            .padding(top = if (title != null) 8.dp else 0.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        AppTextField(
            value = code.value,
            onValueChange = { code.value = it.uppercase(); error.value = null },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.titleMedium.copy(fontFamily = MonoFamily),
            label = { AppText("Код приглашения") },
            placeholder = { AppText("XXXX-XXXX") },
            isError = error.value != null,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = { submit() }),
            singleLine = true
        )

        val e = error.value
        if (e != null) {
            AppText(e, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 4.dp))
        }
        // The neutral hint appears only when there is neither an error nor a caller-supplied
        // warning. An error and a warning can still both appear together.
        if (e == null && warning == null) {
            AppText(
                "Код приглашения пришёл вместе со ссылкой на ZenmeRex.",
                style = quietStyle(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 4.dp)
            )
        }

        warning?.invoke()

        PillButton(
            text = if (busy.value) "Создаю…" else "Создать аккаунт",
            onClick = { submit() },
            modifier = Modifier.fillMaxWidth(),
            size = ButtonSize.Large,
            enabled = !busy.value && code.value.isNotBlank()
        )
        TextButton(onBack, Modifier.align(Alignment.CenterHorizontally).heightIn(min = 44.dp)) {
            AppText("Назад")
        }
    }
}

/**
 * Показывает ключ восстановления только что созданного аккаунта
 * с кнопкой копирования.
 */
@Composable
fun RecoveryKeyStep(key: String, onSaved: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // Flips to true on the first copy and stays true for the life of this step, so the label never
    // reverts.
    val copied = remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        IconTile(Icons.Outlined.Key, Hue.Green, size = 64.dp)

        AppText("Аккаунт создан", style = largeTitleStyle())

        AppText(
            "Это ключ восстановления. Только с ним можно войти в аккаунт на " +
                "новом телефоне или компьютере — сохраните его в менеджер паролей " +
                "или запишите. ZenmeRex покажет его только сейчас.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        CardSurface(modifier = Modifier.fillMaxWidth()) {
            SelectionContainer {
                // Splits the key on dashes and puts four groups on each line. For example,
                // AAAA-BBBB-CCCC-DDDD-EEEE-FFFF shows as AAAA-BBBB-CCCC-DDDD on one line and
                // EEEE-FFFF on the next. A key with no dashes stays on a single line.
                AppText(
                    text = key.split("-").chunked(4).joinToString("\n") { it.joinToString("-") },
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontFamily = MonoFamily,
                        lineHeight = 30.sp
                    ),
                    modifier = Modifier.padding(18.dp)
                )
            }
        }

        PillButton(
            if (copied.value) "Скопировано" else "Скопировать ключ",
            {
                // Copies the original key with its dashes, not the line-broken text shown in the
                // card.
                clipboard.setText(AnnotatedString(key))
                copied.value = true
            },
            modifier = Modifier.fillMaxWidth(),
            kind = ButtonKind.Secondary,
            size = ButtonSize.Large,
            trailingIcon = Icons.Outlined.ContentCopy
        )
        Spacer(Modifier.height(8.dp))
        // This is the only way forward from the step. It does not check whether the key was
        // copied.
        PillButton("Я сохранил ключ — продолжить", onSaved, modifier = Modifier.fillMaxWidth(), size = ButtonSize.Large)
    }
}
