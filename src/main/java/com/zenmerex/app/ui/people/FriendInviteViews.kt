/*
 * Two bottom sheets for making friends. InviteFriendSheet fetches the user's friend card from the
 * client and shows it as a QR code with share and copy actions, and can mint a one-time invite
 * token into the card. AddFriendSheet moves through three stages held in remembered state: input
 * (scan or paste), then a parsed card waiting for confirmation, then the server's FriendScan
 * answer, which FriendScanOutcome renders. Every server call runs on a composition-scoped
 * coroutine inside runCatching, and failures become text through ErrorText.of with a Russian
 * fallback message.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.net.hostOf
import com.zenmerex.app.core.people.FriendInvite
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.FieldBlock
import com.zenmerex.app.ui.common.FilledTonalButton
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.QrCode
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.settings.rememberSettingsPlatform
import kotlinx.coroutines.launch

/**
 * «Пригласить друга» — shows the user's own friend QR and lets them share or
 * copy the invite link, optionally with an invite code for someone who has no
 * account yet.
 */
@Composable
 fun InviteFriendSheet(client: HappierClient, canMakeCodes: Boolean, onSetUsername: () -> Unit, onDismiss: () -> Unit, preview: FriendInvite.Card? = null) {
    // Coroutines launched here belong to the sheet's composition, so a pending mint call ends when
    // the sheet leaves the screen.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val openQr = rememberSettingsPlatform()
    val me by client.me.collectAsState()
    // The card starts as the preview; without a preview it is null until the fetch returns, and
    // the sheet shows a spinner meanwhile.
    var card by remember { mutableStateOf(preview) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // The switch starts on only when the preview already carries an invite token.
    var withInvite by remember { mutableStateOf(preview?.invite != null) }
    var minting by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    // This counter is the key of the LaunchedEffect below, so incrementing it from the error
    // notice runs the fetch again.
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(retry) {
        // A preview never asks the server for a card.
        if (preview != null) return@LaunchedEffect
        // Clearing the error first lets the view leave the retry notice. After a failed first load
        // the card is still null, so the spinner appears; after a failed mint the old card is
        // shown until the new fetch finishes.
        loadError = null
        // A failed fetch becomes a readable message, with a fallback meaning "no connection to the
        // server".
        runCatching { client.friendCard() }
            .onSuccess { card = it }
            .onFailure { loadError = ErrorText.of(it, "нет связи с сервером") }
    }
    // The text always carries the card's web link. A second paragraph with the download hint and
    // the code is added only when card.invite is non-null, so turning the switch off also drops
    // the code from shared and copied text.
    fun message(card: FriendInvite.Card): String = buildString {
        append("Добавь меня в друзья в ZenmeRex: ").append(card.webLink())
        card.invite?.let {
            append("\n\nЕщё нет ZenmeRex? Скачай по ссылке и выбери «Создать аккаунт по приглашению», код: ").append(it)
        }
    }
    AdaptiveSheet(onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppText("Пригласить друга", style = MaterialTheme.typography.titleLarge)
            // Branch order matters: an error wins over any card, so a failed mint also replaces
            // the QR with the retry notice.
            when {
                loadError != null -> Notice(
                    "QR не получился: $loadError", true,
                    "Повторить", onAction = { retry++ },
                )
                card == null -> Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) {
                    CircularProgressIndicator()
                }
                else -> {
                    // card is a delegated var, so Kotlin cannot smart-cast it; the branch above
                    // has already ruled out null.
                    val shown = card!!
                    val identity = me
                    // A friend finds you by username, so without one there is no QR yet.
                    val hasProfile = shown.username != null || identity?.username != null
                    if (!hasProfile) {
                        Notice("Сначала придумайте себе имя пользователя — по нему друг найдёт вас.")
                        Button(
                            onClick = { onDismiss(); onSetUsername() },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        ) { AppText("Указать имя пользователя") }
                    } else {
                        Box(Modifier.fillMaxWidth(), Alignment.Center) {
                            QrCode(shown.webLink(), Modifier.size(260.dp))
                        }
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The second argument is me's id when an identity is loaded, otherwise
                            // the card's key.
                            PersonAvatar(shown.name, identity?.id ?: shown.key, 32.dp)
                            Spacer(Modifier.width(10.dp))
                            Column {
                                AppText(shown.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                                shown.username?.let {
                                    AppText(
                                        "@$it", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                        AppText(
                            "Покажите QR другу: он открывает ZenmeRex → «Люди» → «Добавить по QR». " +
                                "Если ZenmeRex у друга нет, камера телефона откроет страницу загрузки.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The invite switch appears only when the caller allows minting codes.
                        if (canMakeCodes) {
                            Group(footer = "Код впустит одного человека и действует 7 дней.") {
                                SwitchRow(
                                    "Друга ещё нет в ZenmeRex",
                                    "Добавить в QR код приглашения",
                                    withInvite,
                                    onClick = {
                                        if (!it) {
                                            // Turning the switch off stays local: it removes the
                                            // token and its expiry from the card and makes no
                                            // server call.
                                            withInvite = false
                                            card = shown.copy(invite = null, expiresAt = null)
                                        } else {
                                            // minting disables the switch until the call returns,
                                            // so the user cannot start a second mint. withInvite
                                            // becomes true only on success; on failure it stays
                                            // off and loadError takes over the sheet.
                                            minting = true
                                            scope.launch {
                                                runCatching { client.invite() }
                                                    .onSuccess { invite ->
                                                        card = shown.copy(invite = invite)
                                                        withInvite = true
                                                    }
                                                    .onFailure { loadError = ErrorText.of(it, "не удалось получить код") }
                                                // This line runs after both success and failure,
                                                // because runCatching returns instead of rethrowing.
                                                minting = false
                                            }
                                        }
                                    },
                                    enabled = !minting,
                                )
                            }
                        }
                        // message(shown) is built on click from the card of the latest
                        // composition, so it includes the current invite state.
                        Button(
                            onClick = { openQr.shareText(message(shown)) },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        ) { AppText("Поделиться") }
                        FilledTonalButton(
                            onClick = { clipboard.setText(AnnotatedString(message(shown))); copied = true },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            shape = RoundedCornerShape(14.dp),
                        ) {
                            Icon(Icons.Outlined.ContentCopy, null, Modifier.size(18.dp))
                            // Nothing resets copied while the sheet is open. The leading spaces
                            // separate the label from the icon.
                            AppText(if (copied) "  Скопировано" else "  Скопировать")
                        }
                    }
                }
            }
        }
    }
}

/**
 * «Добавить в друзья» — камера читает QR друга ([QrScanArea]); без камеры
 * ссылку можно вставить в текстовое поле. Перед добавлением показывается
 * карточка друга с кнопкой «Добавить в друзья».
 */
@Composable
 fun AddFriendSheet(client: HappierClient, onDismiss: () -> Unit, onOpenChat: (String) -> Unit, start: String? = null, startResult: HappierClient.FriendScan? = null) {
    val scope = rememberCoroutineScope()
    /** Present ⇒ a parsed card waiting to be confirmed. */
    var card by remember { mutableStateOf(start?.let { FriendInvite.parse(it) }) }
    var error by remember { mutableStateOf<String?>(null) }
    var link by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    /** Present ⇒ we already asked the server and hold its answer. */
    var outcome by remember { mutableStateOf(startResult) }

    // Input is ignored while a card is waiting, so a scanner that reports the same QR again cannot
    // replace it. Text that does not parse sets the error and leaves card null.
    fun consider(s: String) {
        if (card != null) return
        val parsed = FriendInvite.parse(s)
        if (parsed == null) {
            error = "Это не QR «Пригласить друга» из ZenmeRex"
            return
        }
        error = null
        card = parsed
    }

    // Dismissal is blocked while a request is in flight.
    AdaptiveSheet({ if (!adding) onDismiss() }) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppText(
                if (canScanQr) "Добавить по QR" else "Добавить по ссылке",
                style = MaterialTheme.typography.titleLarge,
            )
            val person = card
            val result = outcome
            // Three stages in order: a server answer, a parsed card waiting for confirmation, or
            // the input controls.
            if (result != null) {
                // card can be null here when the sheet opened with startResult only;
                // FriendScanOutcome then uses a generic name.
                FriendScanOutcome(
                    result, card,
                    onOpenChat = { p ->
                        adding = true
                        scope.launch {
                            // The string returned by openChat is passed to onOpenChat. On failure
                            // the error line below the outcome shows the reason, and adding drops
                            // back to false.
                            runCatching { client.openChat(p) }
                                .onSuccess { onOpenChat(it) }
                                .onFailure { error = ErrorText.of(it, "не удалось открыть чат") }
                            adding = false
                        }
                    },
                    onDone = onDismiss,
                )
            } else if (person != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PersonAvatar(person.name, person.key, 52.dp)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        AppText(person.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        person.username?.let {
                            AppText(
                                "@$it", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                // The error is cleared before sending. On success outcome is set and the sheet
                // switches to the answer; on failure the card stays, so the user can try again.
                Button(
                    onClick = {
                        adding = true
                        error = null
                        scope.launch {
                            runCatching { client.addFriendByCard(person) }
                                .onSuccess { outcome = it }
                                .onFailure { error = ErrorText.of(it, "не удалось отправить запрос") }
                            adding = false
                        }
                    },
                    enabled = !adding,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    if (adding) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        AppText("Отправка…")
                    } else AppText("Добавить в друзья")
                }
                // Cancel returns to the input stage. Any text already typed in the link field is
                // kept.
                TextButton(onClick = { card = null }, enabled = !adding, modifier = Modifier.fillMaxWidth()) {
                    AppText("Отмена")
                }
            } else {
                if (canScanQr) {
                    AppText(
                        "Наведите камеру на QR друга: у него в ZenmeRex — «Люди» → «Пригласить друга».",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Each scan result goes through consider, just like the pasted link.
                    QrScanArea(::consider)
                } else {
                    AppText(
                        "Попросите у друга ссылку «Пригласить друга» и вставьте её сюда.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The group gets a "without camera" title only when scanning is available;
                // otherwise it has no title.
                Group(if (canScanQr) "Без камеры" else null) {
                    FieldBlock(null) {
                        AppTextField(
                            link, { link = it }, modifier = Modifier.fillMaxWidth(),
                            placeholder = { AppText("Ссылка") }, singleLine = true,
                        )
                    }
                    RowDivider()
                    // The button stays disabled while the field is empty or holds only whitespace.
                    ActionRow("Открыть ссылку", enabled = link.isNotBlank(), onClick = { consider(link) })
                }
            }
            // The error line sits under every stage, so parse, send and open-chat failures all
            // appear here.
            error?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/**
 * Renders one FriendScan answer, each case ending in an action. Added splits on the person's
 * relation, while Mine, OtherServer and NotFound only explain the result and offer Done.
 */
@Composable
private fun FriendScanOutcome(outcome: HappierClient.FriendScan, card: FriendInvite.Card?, onOpenChat: (People.Person) -> Unit, onDone: () -> Unit) {
    // The name comes from the scanned card, with a generic "friend" when no card is held.
    val name = card?.name ?: "Друг"
    when (outcome) {
        is HappierClient.FriendScan.Added -> {
            // The Friend relation gets a chat button; every other relation is treated as a sent
            // request.
            when (outcome.person.relation) {
                People.Relation.Friend -> {
                    Notice("$name — ваш друг. Ключ защиты сверен по QR.")
                    Button(onClick = { onOpenChat(outcome.person) }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AppText("Написать") }
                }
                else -> {
                    // This button only shows the sent state, and clicking it does nothing; Done
                    // below closes the sheet.
                    Button(onClick = {}, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AppText("Запрос отправлен") }
                    Notice("Запрос отправлен — $name увидит его в «Люди». Ключ защиты сверен по QR.")
                    Button(onClick = onDone, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AppText("Готово") }
                }
            }
        }
        HappierClient.FriendScan.Mine -> {
            Notice("Это ваш собственный QR. Покажите его другу, а его QR отсканируйте здесь.")
            Button(onClick = onDone, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AppText("Готово") }
        }
        is HappierClient.FriendScan.OtherServer -> {
            // A null relay is passed as an empty string, and a blank host shows the "your own
            // computer" fallback text.
            val host = hostOf(outcome.card.relay ?: "")
            Notice(
                "$name пользуется другим сервером (${host.ifBlank { "свой компьютер" }}). " +
                    "Дружить и переписываться между разными серверами можно будет в одном из следующих обновлений.",
            )
            Button(onClick = onDone, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AppText("Готово") }
        }
        is HappierClient.FriendScan.NotFound -> {
            // wrongKey picks the message and is also the Notice's second argument, the same flag
            // the load-error notice passes as true. The wrong-key text names the card's username,
            // and the other text uses the display name.
            Notice(
                if (outcome.wrongKey)
                    "На этом сервере под именем @${outcome.card.username} — другой человек: " +
                        "ключ не совпадает с QR. Не добавляем."
                else
                    "Не нашли $name на этом сервере. Попросите друга показать QR ещё раз — " +
                        "возможно, сменилось имя пользователя.",
                outcome.wrongKey,
            )
            Button(onClick = onDone, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { AppText("Готово") }
        }
    }
}
