/*
 * Composes the screens that let this app admit another device into the account through a one-use
 * QR invite. ConnectPhoneBlock picks between a pairing supplied by the host through
 * LocalOwnServerPhonePairing and JoinDeviceBlock, and ConnectPhoneSheet wraps that choice in a
 * sheet that ignores dismissal while an approval runs. JoinDeviceBlock runs one polling loop per
 * value of an attempt counter. It starts an invite through DevicePairing.Offer, polls its status,
 * rejects requests that DevicePairing.check calls Forged, and lets ContourPairing.qrNext decide
 * whether to wait, renew or expire. Its remembered state selects one of the small Pairing views
 * further down, and decline, approval and disposal each act on the pending invite through the same
 * offer.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.GppBad
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.TimerOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.app.core.auth.DevicePairing
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.net.hostOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.NoticeTone
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.QrCode
import com.zenmerex.app.ui.common.CodeDigits
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.inkOn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Phone pairing supplied by hosts that run their own server; null where none is provided.
 */
val LocalOwnServerPhonePairing =
    staticCompositionLocalOf<(
        @Composable (
            embedded: Boolean,
            onJoined: (String) -> Unit,
            onDone: () -> Unit,
            onBusy: (Boolean) -> Unit,
        ) -> Unit
    )?> { null }

// Outlives the composition, so cleanup started on dispose still runs.
internal val leftBehind = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Mobile entry to pairing. On a computer-hosted server with an own-server pairing
 * provided, that pairing is shown; otherwise the regular QR flow is used.
 */
@Composable
fun ConnectPhoneBlock(
    client: HappierClient,
    embedded: Boolean = false,
    onJoined: (String) -> Unit = {},
    onDone: () -> Unit = {},
    onBusy: (Boolean) -> Unit = {},
) {
    // Null unless a host composition provided a pairing, in which case the host test below is
    // never enough on its own.
    val ownContour = LocalOwnServerPhonePairing.current
    // A server URL whose host ends in ".node.zenmerex" is treated as computer-hosted. The
    // own-server pairing is only used when the host also supplies one. Otherwise JoinDeviceBlock
    // runs and shows its "pair on the computer" notice.
    if (ownContour != null && hostOf(client.creds.serverUrl).endsWith(".node.zenmerex")) {
        // The host pairing receives the caller's callbacks unchanged, so busy and joined reporting
        // depends on it calling them.
        ownContour(embedded, onJoined, onDone, onBusy)
    } else {
        JoinDeviceBlock(
            client,
            onDone = onDone,
            onJoined = onJoined,
            onBusy = onBusy,
            embedded = embedded,
        )
    }
}

/**
 * Wraps phone pairing in an AdaptiveSheet with a title. Dismissal is ignored while busy is true,
 * and children set busy through onBusy while an approval is in flight. When a preview invite is
 * given, JoinDeviceBlock is used directly and the host-pairing choice in ConnectPhoneBlock is
 * skipped.
 */
@Composable
fun ConnectPhoneSheet(
    client: HappierClient,
    onDone: () -> Unit,
    preview: DevicePairing.Invite? = null,
    previewStatus: ContourPairing.Status? = null,
) {
    // Held here rather than inside the child so the dismiss lambda reads the latest value at the
    // moment of dismissal.
    val busy = remember { mutableStateOf(false) }
    AdaptiveSheet(onDismiss = { if (!busy.value) onDone() }) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Подключить телефон", style = MaterialTheme.typography.titleLarge)
            if (preview != null) {
                JoinDeviceBlock(
                    client,
                    onDone = onDone,
                    onBusy = { busy.value = it },
                    preview = preview,
                    previewStatus = previewStatus,
                )
            } else {
                ConnectPhoneBlock(client, onDone = onDone, onBusy = { busy.value = it })
            }
        }
    }
}

/**
 * Adds another device: this app shows a one-use QR, the new device requests
 * entry, and this app approves it once the codes match.
 */
@Composable
fun JoinDeviceBlock(
    client: HappierClient,
    onDone: () -> Unit = {},
    onJoined: (String) -> Unit = {},
    onBusy: (Boolean) -> Unit = {},
    embedded: Boolean = false,
    renewForMs: Long = if (embedded) 30 * 60_000L else 5 * 60_000L,
    preview: DevicePairing.Invite? = null,
    previewStatus: ContourPairing.Status? = null,
) {
    // Remembered per client instance. A different client builds a new Offer, while the unkeyed
    // state below is kept.
    val offer = remember(client) { DevicePairing.Offer(client.creds) }
    val scope = rememberCoroutineScope()
    // Same host-suffix test as ConnectPhoneBlock. When it matches, no invite is ever started here.
    val onPc = hostOf(client.creds.serverUrl).endsWith(".node.zenmerex")

    // One screen-owned attempt loop. Cancel and “show another QR” are just
    // bumps of this value; the old QR stops polling as soon as Compose leaves it.
    var attempt by remember { mutableIntStateOf(0) }
    // Seeded from preview. In preview mode the effect returns at once, so invite and status stay
    // as given.
    var invite by remember { mutableStateOf(preview) }
    var status by remember { mutableStateOf(previewStatus) }
    var startError by remember { mutableStateOf<String?>(null) }
    var errorTitle by remember { mutableStateOf("Не удалось начать") }
    var busy by remember { mutableStateOf(false) }
    var joined by remember { mutableStateOf<String?>(null) }
    var forged by remember { mutableStateOf(false) }
    // madeAt marks when the current QR was issued. openedAt marks when the user opened or asked
    // for a new QR, and only again() and an embedded close() move it. Automatic renewals keep
    // openedAt, so the renewal window and the minutes shown both count from the user's action.
    var madeAt by remember { mutableStateOf(System.currentTimeMillis()) }
    var openedAt by remember { mutableStateOf(System.currentTimeMillis()) }

    // Keyed on attempt: each increment cancels the running loop and starts a fresh invite in its
    // place.
    LaunchedEffect(attempt) {
        if (preview != null) return@LaunchedEffect

        // A computer-hosted account pairs new phones on that computer.
        if (onPc) return@LaunchedEffect
        // Clearing these first means the view falls through to PairingStarting until the new
        // invite arrives.
        invite = null; status = null; startError = null
        // Any failure to start ends this attempt with an error notice. Nothing retries until
        // again() bumps attempt.
        val issued = try { offer.start() } catch (e: Throwable) {
            errorTitle = "Не удалось начать"
            // Falls back to the given text when ErrorText has none, then capitalises the first
            // letter, so "timeout" is shown as "Timeout".
            startError = ErrorText.of(e, "Нет связи с сервером")
                .replaceFirstChar { it.uppercase() }
            return@LaunchedEffect
        }
        madeAt = System.currentTimeMillis(); invite = issued

        // QrNext decides the cadence: keep polling while waiting, renew the QR,
        // or stop at QR expiry.
        while (isActive && joined == null) {
            // A failed poll yields null. The shown status then keeps its previous value, and
            // qrNext is asked as if the status were Waiting.
            val observed = runCatching { offer.status(issued) }.getOrNull()
            // A request that does not match the issued invite is never shown for approval. The
            // block marks it forged, cancels the invite best-effort, and stops polling.
            if (observed is ContourPairing.Status.Requested &&
                DevicePairing.check(issued, observed) is DevicePairing.Request.Forged) {
                forged = true
                runCatching { offer.cancel(issued) }
                return@LaunchedEffect
            }
            observed?.let { status = it }
            // The decision uses the current time, the issue time, the invite expiry, the open time
            // and the renewal window. The loop ends once joined is set by a successful approval.
            when (ContourPairing.qrNext(observed ?: ContourPairing.Status.Waiting, System.currentTimeMillis(), madeAt, issued.expiresAt, openedAt, renewForMs)) {
                // Wait polls again after 1.5 s.
                ContourPairing.QrNext.Wait -> delay(1_500)
                // Renew bumps attempt, which relaunches this effect with a new invite. Returning
                // stops this loop from polling the old one meanwhile.
                ContourPairing.QrNext.Renew -> { delay(500); attempt++; return@LaunchedEffect }
                // Gone makes the view show PairingGone until the user asks again.
                ContourPairing.QrNext.Expired -> { status = ContourPairing.Status.Gone; return@LaunchedEffect }
            }
        }
    }

    // Cancel a pending invite when this block leaves the screen; best-effort.
    DisposableEffect(Unit) { onDispose {
        // Runs on leftBehind because the composition scope is already cancelled here. Nothing is
        // cancelled after a join or in preview mode.
        val pending = invite
        if (joined == null && pending != null && preview == null) leftBehind.launch { runCatching { offer.cancel(pending) } }
    } }

    // Mirrors busy to the parent, so a surrounding sheet refuses dismissal during approval.
    fun setBusy(value: Boolean) {
        busy = value
        onBusy(value)
    }

    // Serves both Decline and Done. After a join, joined is set, so nothing is cancelled.
    // Embedded, it discards the invite and starts a new QR with a fresh window instead of calling
    // onDone.
    fun close() {
        val pending = invite
        if (joined == null && pending != null && preview == null) {
            scope.launch { runCatching { offer.cancel(pending) } }
        }
        if (embedded) {
            invite = null
            openedAt = System.currentTimeMillis()
            attempt++
            return
        }
        onDone()
    }

    // Restarts the renewal window and the loop. It is used by the Gone, Forged and Failed notices.
    fun again() {
        openedAt = System.currentTimeMillis()
        attempt++
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Local copies allow the smart casts below.
        val pending = invite; val observed = status

        if (onPc) {
            Notice(
                "Ваш аккаунт живёт на компьютере со своим сервером. Новый телефон подключите на том компьютере: Настройки → «Аккаунт и устройства» → «Подключить телефон».",
                hasUnsaved = false,
            )
        } else if (joined != null) {
            // Embedded callers get no Done button.
            PairingJoined("«${joined}» вошло в ваш аккаунт.", onDone = if (embedded) null else ::close)
        } else {
            val request = observed as? ContourPairing.Status.Requested
            // Computed only when a request exists and an invite is pending, and re-checked on
            // every recomposition.
            val visitorProof = request?.let { pending?.let { inviteProof -> DevicePairing.check(inviteProof, it) } }
            when {
                // Branch order matters. Forged wins over everything, a pending request over Gone,
                // and Gone over the QR. A check result that is neither Forged nor Genuine draws
                // nothing in the request branch.
                forged || visitorProof is DevicePairing.Request.Forged -> PairingForged { forged = false; again() }
                request != null && pending != null -> {
                    val genuine = visitorProof as? DevicePairing.Request.Genuine
                    if (genuine != null) {
                        PairingRequest(
                            genuine.name, genuine.code, busy,
                            onDecline = ::close,
                            onApprove = {
                                setBusy(true)
                                scope.launch {
                                    // On success, joined ends the polling loop at its next check
                                    // and switches the view to PairingJoined. On failure, the
                                    // request card stays and PairingFailed appears below it with a
                                    // connect-specific title.
                                    runCatching { offer.approve(pending, genuine) }
                                        .onSuccess {
                                            joined = genuine.name; onJoined(genuine.name)
                                            errorTitle = "Не удалось начать"; startError = null
                                        }
                                        .onFailure { e ->
                                            errorTitle = "Не удалось подключить устройство"
                                            // An empty fallback leaves the text to whatever
                                            // ErrorText derives from the error.
                                            startError = ErrorText.of(e, "")
                                                .replaceFirstChar { it.uppercase() }
                                        }
                                    // Runs after either outcome, so the buttons re-enable after a
                                    // failure.
                                    setBusy(false)
                                }
                            },
                        )
                    }
                }
                observed is ContourPairing.Status.Gone -> PairingGone(::again)
                // Minutes left are rounded up and clamped to 1..5. With 130 000 ms left, (130 000
                // + 59 999) / 60 000 = 3 min.
                pending != null -> PairingQr(
                    pending.webLink(), embedded,
                    "На новом телефоне откройте ZenmeRex → «Войти по QR-коду» и наведите камеру. Нет ZenmeRex — камера откроет страницу загрузки. ${if (embedded) "Истёкший код сменится новым сам; код подходит одному телефону." else "QR действует ${(((openedAt + renewForMs - System.currentTimeMillis()) + 59_999) / 60_000).coerceIn(1, 5)} мин и подходит одному телефону."}",
                )
                // The spinner shows only without an error. Otherwise the error notice below stands
                // alone.
                startError == null -> PairingStarting()
            }
        }
        // Drawn under whichever branch was chosen, so an approval error sits beneath the
        // still-visible request.
        startError?.let { PairingFailed(it, onAgain = ::again, title = errorTitle) }
    }
}

/** The QR is drawn on a white card. */
@Composable
fun PairingQr(link: String, embedded: Boolean, text: String) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        CardSurface(color = Color.White) {
            Box(Modifier.padding(18.dp), contentAlignment = Alignment.TopStart) {
                // The smaller size is used when embedded in another screen.
                QrCode(link, Modifier.size(if (embedded) 200.dp else 240.dp))
            }
        }
        AppText(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Placeholder shown while an invite is being requested.
 */
@Composable
fun PairingStarting() {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * Card asking the user to compare the shown code with the new device's code. Both buttons are
 * disabled while busy, so approval cannot be sent twice and decline cannot interrupt it. The
 * labels have defaults but callers can replace them.
 */
@Composable
fun PairingRequest(
    device: String,
    code: String,
    busy: Boolean,
    approve: String = "Коды совпадают — впустить",
    decline: String = "Это не моё устройство",
    prompt: String = "Код на новом устройстве должен быть тем же:",
    onDecline: () -> Unit,
    onApprove: () -> Unit,
) {
    CardSurface(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconTile(Icons.Outlined.PhoneAndroid, Hue.Blue)
                Spacer(Modifier.width(14.dp))
                // The weight lets the texts take the width left beside the icon.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    AppText("$device просит вход", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    AppText(prompt, color = MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle())
                }
            }
            CodeDigits(code)
            PillButton(
                if (busy) "Подключаю…" else approve,
                onApprove,
                Modifier.fillMaxWidth(),
                size = ButtonSize.Large,
                enabled = !busy,
            )
            TextButton(
                onDecline,
                Modifier.fillMaxWidth().heightIn(min = 44.dp),
                enabled = !busy,
            ) { AppText(decline) }
        }
    }
}

/**
 * Success view. Passing null for onDone hides the Done button.
 */
@Composable
fun PairingJoined(text: String, onDone: (() -> Unit)?) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        val success = LocalExtraColors.current.success
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(success),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Outlined.Check, null, Modifier.size(36.dp), tint = inkOn(success)) }
        AppText(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        if (onDone != null) PillButton("Готово", onDone, Modifier.widthIn(min = 200.dp), size = ButtonSize.Large)
    }
}

/**
 * Danger notice for a request that failed the invite check. Its action shows a new QR.
 */
@Composable
fun PairingForged(onAgain: () -> Unit) = Notice(
    "Сервер подставил чужое устройство вместо того, что отсканировало QR. Никого не впустили. Если это повторится — не подключайте устройства через этот сервер.",
    hasUnsaved = false, actionLabel = "Показать новый QR", title = "Вход не выполнен", icon = Icons.Outlined.GppBad,
    tone = NoticeTone.Danger, onAction = onAgain,
)

/**
 * Warning notice for an expired or already-used QR. Its action shows a new one.
 */
@Composable
fun PairingGone(onAgain: () -> Unit) = Notice(
    "Истёк срок или его уже отсканировали.", hasUnsaved = false,
    actionLabel = "Показать новый QR", title = "QR-код истёк", icon = Icons.Outlined.TimerOff,
    tone = NoticeTone.Warning, onAction = onAgain,
)

/**
 * Passing null for onAgain hides the action label. onAction is still set, but then does nothing.
 */
@Composable
fun PairingFailed(text: String, onAgain: (() -> Unit)?, title: String = "Не удалось начать") =
    Notice(
        text, hasUnsaved = false,
        actionLabel = if (onAgain != null) "Ещё раз" else null, title = title,
        icon = Icons.Outlined.CloudOff, tone = NoticeTone.Danger, onAction = { onAgain?.invoke() },
    )
