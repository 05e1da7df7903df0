/*
 * Shows the invitations settings page. It loads the invites the user has issued and shows one of
 * four states: a spinner, an error notice with retry, an empty placeholder, or one row per invite.
 * It also opens a sheet for creating a new invite. Each load is driven by the reload counter, so
 * bumping it restarts the LaunchedEffect; both the retry action and closing the sheet do this. The
 * sheet keeps its own form state until createInvite returns a code and expiry, then switches to a
 * result view. That view builds a share message which can be sent through share or copied to the
 * clipboard.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.Invites
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.FilledTonalButton
import com.zenmerex.app.ui.theme.MonoFamily

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Formats a timestamp as day plus abbreviated month with Russian month names; inviteStatus uses it
 * for both the used and pending dates.
 */
private val DAY = SimpleDateFormat("d MMM", Locale.forLanguageTag("ru"))

/**
 * Приглашения: список выданных и создание новых.
 */
@Composable
fun InvitesPage(client: HappierClient, share: (String) -> Unit) {
    // Null means nothing has loaded yet. A null result from client.invites() is stored as an empty
    // list, so after the first success this only holds a list.
    val invites = remember { mutableStateOf<List<Invites.Invite>?>(null) }
    // Holds the text shown in the failure notice. Each new load attempt clears it first.
    val loadFailed = remember { mutableStateOf<String?>(null) }
    // Serves only as the effect key: incrementing it relaunches the load.
    val reload = remember { mutableIntStateOf(0) }
    var adding by remember { mutableStateOf(false) }

    // The old list is not reset here, so while a reload runs the previous rows stay visible
    // instead of the spinner.
    LaunchedEffect(reload.intValue) {
        loadFailed.value = null
        runCatching { client.invites() }
            .onSuccess { invites.value = it ?: emptyList() }
            .onFailure {
                // runCatching would also catch cancellation when the key changes or the page
                // leaves composition. Rethrowing it keeps that case from appearing as a load
                // error.
                if (it is CancellationException) throw it
                loadFailed.value = ErrorText.of(it, "нет связи с сервером")
            }
    }

    Group(
        footnote = "Код впускает одного человека и действует 7 дней. Другу нужно скачать " +
            "ZenmeRex и выбрать «Создать аккаунт по приглашению».",
    ) {
        ActionRow(
            title = "Новое приглашение",
            icon = Icons.Outlined.PersonAdd,
            onClick = { adding = true },
        )
    }

    // Без этой плашки несостоявшаяся загрузка неотличима от пустого списка приглашений.
    loadFailed.value?.let { why ->
        Notice(
            "Список приглашений не загрузился: " + why,
            error = true,
            action = "Повторить",
            onAction = { reload.intValue++ },
        )
    }

    val list = invites.value
    when {
        // The spinner shows only before the first result with no error. If the first load fails,
        // no branch matches and only the notice appears. If a later reload fails, the old list
        // stays below the notice.
        list == null && loadFailed.value == null -> Group {
            CircularProgressIndicator()
        }
        list != null && list.isEmpty() -> Group("Выданные") {
            InfoRow("Приглашений пока нет", "Выданные вами коды появятся здесь")
        }
        list != null -> Group("Выданные") {
            // A divider goes before every row except the first.
            list.forEachIndexed { i, invite ->
                if (i > 0) RowDivider()
                // Joins the optional note with the hint behind an ellipsis. For example, note
                // "Маша" and hint "7F2K" give "Маша · …7F2K", and a null note gives just "…7F2K".
                InfoRow(
                    title = listOfNotNull(invite.note, "…" + invite.hint).joinToString(" · "),
                    value = inviteStatus(invite),
                )
            }
        }
    }

    if (adding) {
        // Every close path hides the sheet and also triggers a refetch, even when no invite was
        // created.
        InviteSheet(client, share = share, onClose = {
            adding = false
            reload.intValue++
        })
    }
}

/**
 * Treats the timestamps as epoch milliseconds. Any status other than "used" or "expired" falls
 * into the pending branch. When usedAt is null, trim removes the trailing space, leaving just
 * "использовано".
 */
fun inviteStatus(i: Invites.Invite): String = when (i.status) {
    "used" -> "использовано ${i.usedAt?.let { DAY.format(Date(it)) }.orEmpty()}".trim()
    "expired" -> "истекло"
    else -> "ждёт до " + DAY.format(Date(i.expiresAt))
}

/** Создание приглашения. После создания полный код показан крупно и снабжён
 *  «поделиться». */
@Composable
private fun InviteSheet(client: HappierClient, share: (String) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Pairs the returned code with its expiry time. Once it is non-null, the form is replaced by
    // the result view.
    var created by remember { mutableStateOf<Pair<String, Long>?>(null) }
    var copied by remember { mutableStateOf(false) }

    AdaptiveSheet(onDismiss = onClose) {
    Column(
        Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val made = created
        if (made == null) {
            AppText("Новое приглашение", style = MaterialTheme.typography.titleLarge)
            AppTextField(
                value = note,
                onValueChange = { note = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = { AppText("Кому (подпись)") },
                singleLine = true,
            )
            // Setting busy disables the button while the request runs. The finally block clears
            // busy whether the request succeeds or fails, so the button becomes usable again.
            Button(
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        try {
                            created = client.createInvite(note)
                        } catch (e: Exception) {
                            error = ErrorText.of(e, "не удалось")
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else AppText("Создать")
            }
            error?.let {
                AppText("Приглашение не создано: $it", color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            val (code, expiresAt) = made
            // Both share and copy use this full message built from code, expiry and server URL,
            // not the bare code.
            val link = Invites.message(code, expiresAt, client.creds.serverUrl)
            AppText("Приглашение готово", style = MaterialTheme.typography.titleLarge)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = cardColor(),
            ) {
                // Makes the large code text selectable by hand, apart from the copy button.
                SelectionContainer {
                    AppText(
                        code,
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.headlineSmall
                            .copy(fontFamily = MonoFamily),
                    )
                }
            }
            AppText(
                link,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Button(
                onClick = { share(link) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { AppText("Отправить другу") }
            FilledTonalButton(
                onClick = {
                    clipboard.setText(AnnotatedString(link))
                    copied = true
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                Icon(Icons.Outlined.ContentCopy, null, Modifier.size(18.dp))
                // The leading spaces separate the label from the icon. Once set, copied stays true
                // for as long as this sheet stays open.
                AppText(if (copied) "  Скопировано" else "  Скопировать")
            }
        }
    }
    }
}
