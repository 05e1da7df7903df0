/*
 * Lets a phone sign in by scanning a pairing QR or pasting its link, and shows each stage of the
 * attempt. consider() parses the input, refuses what it cannot use, and otherwise launches one
 * coroutine that runs the pairing. The coroutine writes progress into step and hands the result to
 * onJoined. The screen is chosen from step and from whether job is still active: a
 * code-confirmation card, a "connecting" spinner, or the scanner with a manual link field. Failure
 * and refusal notices appear below whichever of these is shown.
 */
package com.zenmerex.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.auth.ContourPairing
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.DevicePairing
import com.zenmerex.app.core.net.TunnelRoute
import com.zenmerex.app.core.people.FriendInvite
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.CodeDigits
import com.zenmerex.app.ui.common.FieldBlock
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.NoticeTone
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.people.QrScanArea
import com.zenmerex.app.ui.theme.LocalExtraColors

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Отказ, когда QR входа в контур сканируется при ownServer = false.
const val OWN_SERVER_LATER =
    "Этот компьютер работает со своим сервером. Подключить к нему iPhone пока нельзя — " +
    "это появится в следующей версии. Сейчас на iPhone можно войти в аккаунт на сервере " +
    "ZenmeRex: ключом восстановления или по QR с другого телефона."

/**
 * onJoined gets a tunnel route only from a contour join; a new-device pairing always passes null.
 */
@Composable
fun PcJoinPanel(
    onJoined: (Credentials, TunnelRoute?) -> Unit,
    onBack: () -> Unit,
    // Если null, QR друга отклоняется с подсказкой.
    onFriendInvite: ((FriendInvite.Card) -> Unit)? = null,
    // При false вход по QR контура отклоняется с OWN_SERVER_LATER.
    ownServer: Boolean = true,
    // При true кнопка «Назад» не показывается.
    framed: Boolean = false,
) {
    // Coroutines launched from this scope are cancelled when the panel leaves composition, which
    // also stops a pairing in progress.
    val scope = rememberCoroutineScope()
    // Holds the last stage reported by the running pairing, and the last stage of a finished
    // attempt, so a Failed stage can still be shown.
    var step by remember { mutableStateOf<ContourPairing.PhoneJoin.Step?>(null) }
    // job?.isActive decides whether new input is accepted and which of the three views is drawn.
    var job by remember { mutableStateOf<Job?>(null) }
    var manualLink by remember { mutableStateOf("") }
    var refusal by remember { mutableStateOf<String?>(null) }

    // Разбор и подключение общие для QR-сканера и строки ввода.
    fun consider(raw: String) {
        // While a pairing is running, further scans or link submissions are ignored, so repeated
        // frames of the same QR cannot start a second attempt.
        if (job?.isActive == true) return
        // The device name sent to the other side, capped at 120 characters; for example, model
        // "Pixel 7" gives "Телефон Pixel 7".
        val label = ("Телефон " + PlatformInfo.model).take(120)
        // A contour invite takes precedence; new-device pairing is parsed only when this returns
        // null.
        val invite = ContourPairing.parse(raw.trim())
        // Вход нового устройства разбирается отдельно, если это не QR контура.
        val device = if (invite == null) DevicePairing.parse(raw.trim()) else null
        // Input that is neither kind is tried as a friend card. The card goes to onFriendInvite
        // only if it carries an invite and a handler exists; any other card gets the friend-QR
        // hint, and unparseable input gets the "not a login QR" refusal.
        if (invite == null && device == null) {
            val card = FriendInvite.parse(raw.trim())
            if (card?.invite != null && onFriendInvite != null) {
                onFriendInvite(card)
            } else {
                refusal = if (card != null) {
                    "Это QR друга. Сначала войдите в ZenmeRex, потом добавьте друга в «Люди» → «Добавить по QR»"
                } else "Это не QR входа ZenmeRex"
            }
            return
        }
        // Отказываем до подключения.
        if (invite != null && !ownServer) {
            refusal = OWN_SERVER_LATER
            return
        }
        // Old refusals and stages are cleared before the new attempt, so stale notices do not show
        // beside its progress.
        refusal = null
        step = null
        // launch returns an already active job, so storing it switches the screen to the spinner
        // at the next recomposition.
        job = scope.launch {
            if (invite == null) {
                // device is non-null here, because an input with neither an invite nor a device
                // pairing returned above.
                val pairing = DevicePairing.NewDevice(device!!, label)
                // Each stage reported by run is stored in step; onJoined is called only when run
                // returns a non-null result.
                pairing.run { step = it }?.let { onJoined(it, null) }
            } else {
                val phoneJoin = ContourPairing.PhoneJoin(invite, label)
                // The contour result is destructured into credentials and tunnel route, and both
                // are passed on.
                phoneJoin.run { step = it }?.let { (credentials, tunnel) -> onJoined(credentials, tunnel) }
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A local copy allows the smart cast to Confirm needed for current.code, which a delegated
        // var does not allow.
        val current = step
        when {
            // Коды показаны, ждём подтверждения на другом устройстве.
            current is ContourPairing.PhoneJoin.Step.Confirm && job?.isActive == true ->
                CardSurface(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.CheckCircle, null, Modifier.size(22.dp), LocalExtraColors.current.success)
                            Spacer(Modifier.width(8.dp))
                            AppText(
                                "QR-код прочитан",
                                style = MaterialTheme.typography.titleSmall,
                                color = LocalExtraColors.current.success,
                                weight = FontWeight.SemiBold,
                            )
                        }
                        AppText("Сверьте код с другим устройством",
                            style = MaterialTheme.typography.titleLarge, weight = FontWeight.Bold)
                        CodeDigits(current.code)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(10.dp))
                            AppText(
                                "Подтвердите там, что коды совпадают",
                                style = quietStyle(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        PillButton("Отмена", {
                            job?.cancel()
                            onBack()
                        }, Modifier.fillMaxWidth(), kind = ButtonKind.Secondary, size = ButtonSize.Large)
                    }
                }
            // Any other stage of an active job, including before the first stage arrives, shows
            // only the spinner.
            job?.isActive == true ->
                Row(
                    Modifier.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    AppText("Подключаюсь…", style = MaterialTheme.typography.bodyLarge)
                }
            else -> {
                // Idle state, both before any attempt and after one ends: instructions plus the
                // live scanner.
                AppText(
                    "Откройте ZenmeRex там, где вы уже вошли (на телефоне или компьютере): " +
                        "Настройки → «Аккаунт и устройства» → «Подключить телефон». " +
                        "Наведите камеру на QR.",
                    style = quietStyle(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                QrScanArea { consider(it) }
            }
        }
        (step as? ContourPairing.PhoneJoin.Step.Failed)?.takeIf { job?.isActive != true }?.let {
            Notice(
                text = it.message,
                title = "Не удалось войти",
                icon = Icons.Outlined.ErrorOutline,
                tone = NoticeTone.Danger,
            )
        }
        // A refusal stays visible until the next accepted input clears it.
        refusal?.let { Notice(it, tone = NoticeTone.Warning) }
        // Ввод ссылки вручную, без камеры.
        if (job?.isActive != true) Group("Без камеры") {
            FieldBlock(null) {
                AppTextField(
                    manualLink, { manualLink = it },
                    placeholder = { AppText("https://zenmerex.example/login#v=1.…") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Enabled only for non-blank text; consider trims the link before parsing it.
            ActionRow(
                "Подключиться по ссылке",
                icon = Icons.Outlined.Link,
                enabled = manualLink.isNotBlank(),
            ) { consider(manualLink) }
        }
        // The bottom button is hidden when framed, and also while the confirmation card is up,
        // since that card has its own cancel button.
        if (!framed && (step !is ContourPairing.PhoneJoin.Step.Confirm || job?.isActive != true)) {
            TextButton({
                job?.cancel()
                onBack()
            }) {
                // While a job is active the button reads "Отмена" and cancels the job before
                // leaving; otherwise it only goes back.
                AppText(if (job?.isActive == true) "Отмена" else "Назад")
            }
        }
    }
}
