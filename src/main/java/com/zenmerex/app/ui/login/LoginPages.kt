/*
 * Runs the whole login flow as one composable that keeps its state in remembered MutableState
 * values, with `mode` choosing which page the scrolling column shows. Page switches go through
 * `go`, which also clears any error. The recovery-key and app-link ways hand their work to
 * `loginWithSecret` and `startAppLogin`. Both launch on the composition's coroutine scope and
 * write busy, error and the pending request back into the same state objects the pages read. A
 * scanned friend invite can rewrite the server and jump to the invite page, and `ServerSheet`
 * edits the raw server text that each path normalizes before use.
 */
package com.zenmerex.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.auth.SecretKeyFormat
import com.zenmerex.app.core.auth.ServerMove
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.net.TunnelRoute
import com.zenmerex.app.core.net.hostOf
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.NoticeTone
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.common.largeTitleStyle
import com.zenmerex.app.ui.onboarding.Onboarding
import com.zenmerex.app.ui.theme.MonoFamily
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Login screen: a choice of ways in, each opening its own page. [onCancel] lets an
 *  already-signed-in user back out; without it, Back replays onboarding. */
@Composable
fun LoginPages(
    onLoggedIn: (Credentials) -> Unit,
    openLink: (url: String, onFailed: (Boolean) -> Unit) -> Unit,
    onCancel: (() -> Unit)? = null,
    onTunnel: (TunnelRoute) -> Unit = {},
    onFriendInvite: (raw: String) -> Unit = {},
    ownServerQr: Boolean = true,
) {
    // Holds the address as typed; each use passes it through `AuthService.normalizeServerUrl`, so
    // the sheet can store raw input.
    val server = remember { mutableStateOf("https://server.example") }
    // Starts on the choice page; the `when` below renders exactly one page for each value.
    val mode = remember { mutableStateOf(Mode.Choose) }
    val secret = remember { mutableStateOf("") }
    // True while a login call is running; the key page disables its button and ignores submit
    // while it is set.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Kept after `startAppLogin` returns so the app page can reopen or copy the same request's
    // deep link.
    val appRequest = remember { mutableStateOf<AuthService.AppLinkRequest?>(null) }
    // Only the app-link coroutine is stored here, so Back on the app page and a new app-login
    // attempt can cancel it; key login is not tracked.
    val job = remember { mutableStateOf<Job?>(null) }
    val serverSheet = remember { mutableStateOf(false) }
    // Invite code carried over from a scanned friend card; it stays null when the user opens the
    // invite page from the choice list.
    val invite = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    // Clearing the error on every switch keeps one page's message from appearing on the next.
    fun go(next: Mode) {
        mode.value = next
        error.value = null
    }

    // Shows the current server; tapping it opens the server sheet.
    val serverRow = @Composable {
        // If no host can be taken from the normalized address, the row falls back to the raw typed
        // text.
        val host = hostOf(AuthService.normalizeServerUrl(server.value))
        Group {
            NavRow(
                title = "Сервер",
                icon = Icons.Outlined.Dns,
                value = host.ifEmpty { server.value },
                hue = Hue.Grey,
                onClick = { serverSheet.value = true },
            )
        }
    }

    // The system-bar and keyboard paddings keep the column clear of both, so the key field and its
    // button stay reachable while typing.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // A phone column on a phone, a centred column on a tablet.
            Column(
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 24.dp),
            ) {
                when (mode.value) {
                    Mode.Choose -> {
                        // Back goes to `onCancel` when the caller supplied one; otherwise it sets
                        // `Onboarding.replay` to true.
                        PageBar(title = "Вход", onBack = onCancel ?: { Onboarding.replay.value = true })
                        Page {
                            // `showBack` is true only when `onCancel` is given, and `ChooseMode`
                            // uses it to pick its heading.
                            ChooseMode(
                                showBack = onCancel != null,
                                serverRow = serverRow,
                                onQr = { go(Mode.Qr) },
                                onKey = { go(Mode.Key) },
                                onInvite = { go(Mode.Invite) },
                                onApp = {
                                    startAppLogin(
                                        scope, error, busy, server, appRequest, mode, job, openLink,
                                        onLoggedIn,
                                    )
                                },
                            )
                        }
                    }

                    Mode.Key -> {
                        // The key page does not reset `secret`, so a key typed earlier is still
                        // there after going back and returning.
                        PageBar(title = "Ключ восстановления", onBack = { go(Mode.Choose) }, compact = true)
                        Page {
                            RecoveryKeyField(
                                value = secret.value,
                                onChange = {
                                    secret.value = it
                                    error.value = null
                                },
                                error = error.value,
                                onGo = {
                                    if (!busy.value && secret.value.isNotBlank()) {
                                        // Submitting from the keyboard or by a line break bypasses
                                        // the button's `enabled` flag, so the same busy and blank
                                        // checks are repeated here.
                                        loginWithSecret(scope, secret, error, busy, onLoggedIn, server)
                                    }
                                },
                            )
                            // The label switches to a progress wording while `busy` is set, and
                            // the button stays disabled until the key is non-blank.
                            PillButton(
                                label = if (busy.value) "Вхожу…" else "Войти",
                                onClick = {
                                    loginWithSecret(scope, secret, error, busy, onLoggedIn, server)
                                },
                                enabled = !busy.value && secret.value.isNotBlank(),
                                size = ButtonSize.Large,
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            )
                            // Shown below the key field so the server can be changed before the
                            // key is sent to it.
                            serverRow()
                        }
                    }

                    Mode.Invite -> {
                        // The warning appears only when an invite came from a scanned card and its
                        // server differs from the default. For example, a card whose relay is
                        // another host gets the notice, while an invite page opened by hand never
                        // does.
                        val normalized = AuthService.normalizeServerUrl(server.value)
                        // This branch has no `PageBar` or `Page` wrapper; `InviteSignUp` takes its
                        // own title and back action. It also receives the raw server text, not the
                        // normalized one.
                        InviteSignUp(
                            server = server.value,
                            onDone = onLoggedIn,
                            onBack = {
                                invite.value = null
                                go(Mode.Choose)
                            },
                            startCode = invite.value,
                            title = "Создать аккаунт",
                            warning = if (invite.value != null && !ServerMove.same(normalized, "https://server.example")) {
                                {
                                    // The title names the host the account would be created on,
                                    // taken from the normalized address.
                                    Notice(
                                        "а не на сервер ZenmeRex. Создавайте аккаунт, только если " +
                                            "доверяете тому, кто пригласил.",
                                        tone = NoticeTone.Warning,
                                        icon = Icons.Outlined.Dns,
                                        title = "Приглашение ведёт на сервер ${hostOf(normalized)}",
                                    )
                                }
                            } else null,
                        )
                    }

                    Mode.Qr -> {
                        PageBar(title = "Вход по QR-коду", onBack = { go(Mode.Choose) }, compact = true)
                        Page {
                            // On join, a route, when present, is passed to `onTunnel` before
                            // `onLoggedIn`. For a friend card, the relay, when present, replaces
                            // the server before `go(Mode.Invite)`, so the invite page computes its
                            // warning against the new server.
                            PcJoinPanel(
                                onJoined = { creds, route ->
                                    route?.let(onTunnel)
                                    onLoggedIn(creds)
                                },
                                onBack = { go(Mode.Choose) },
                                onFriendInvite = { card ->
                                    card.relay?.let { server.value = it }
                                    invite.value = card.invite
                                    onFriendInvite(card.link())
                                    go(Mode.Invite)
                                },
                                ownServer = ownServerQr,
                                framed = true,
                            )
                        }
                    }

                    // Both Back paths on this page cancel the waiting coroutine and clear `busy`
                    // before returning to the choice page.
                    Mode.App -> {
                        PageBar(
                            title = "Вход через Happier",
                            onBack = {
                                job.value?.cancel()
                                busy.value = false
                                go(Mode.Choose)
                            },
                            compact = true,
                        )
                        Page {
                            // A failed reopen from this page sets a shorter error than the one
                            // `startAppLogin` sets for the first open.
                            AppLoginContent(
                                request = appRequest.value,
                                error = error.value,
                                openLink = openLink,
                                onCopy = { clipboard.setText(AnnotatedString(it.deepLink)) },
                                onFailed = { error.value = "Приложение Happier не найдено" },
                                onBack = {
                                    job.value?.cancel()
                                    busy.value = false
                                    go(Mode.Choose)
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the `Surface`, on top of any page. A blank entry restores the default server;
    // dismissing leaves `server` as it was.
    if (serverSheet.value) {
        ServerSheet(
            current = server.value,
            onDone = { typed ->
                server.value = typed.ifBlank { "https://server.example" }
                serverSheet.value = false
            },
            onDismiss = { serverSheet.value = false },
        )
    }
}

/** Registers the app-link request first, then opens the deep link, and waits on the
 *  app-login page until the phone answers or the request expires. */
private fun startAppLogin(
    scope: CoroutineScope,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    server: MutableState<String>,
    request: MutableState<AuthService.AppLinkRequest?>,
    mode: MutableState<Mode>,
    job: MutableState<Job?>,
    openLink: (String, (Boolean) -> Unit) -> Unit,
    onLoggedIn: (Credentials) -> Unit,
) {
    // `busy` stays set only until registration returns; after that the page keeps waiting without
    // it.
    error.value = null
    busy.value = true
    // The request is built and published, and the mode is switched, before the coroutine starts,
    // so the app page and its buttons appear at once.
    val pending = AuthService.AppLinkRequest(AuthService.normalizeServerUrl(server.value))
    request.value = pending
    mode.value = Mode.App
    // Cancelling the previous attempt keeps two requests from waiting at the same time. The old
    // coroutine then ends through the `CancellationException` branch and shows no error.
    job.value?.cancel()
    job.value = scope.launch {
        try {
            // Registration runs first; if it throws, no deep link is opened and the error branch
            // runs instead.
            pending.register()
            busy.value = false
            // A failed open only sets an error message; the coroutine still goes on to wait for an
            // answer, so the link can be copied and used elsewhere.
            openLink(pending.deepLink) { opened ->
                if (!opened) {
                    error.value = "Приложение Happier не найдено. " +
                        "Скопируйте ссылку и откройте её на устройстве с Happier."
                }
            }
            // A null result means the request expired without credentials, and the page shows a
            // retry message instead of logging in.
            val creds = pending.await()
            if (creds != null) onLoggedIn(creds) else error.value = "Запрос истёк. Попробуйте ещё раз."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure from `register` or `await` clears `busy` and shows the error text
            // that `ErrorText` derives from the exception.
            busy.value = false
            error.value = ErrorText.of(e, "Ошибка подключения")
        }
    }
}

private fun loginWithSecret(
    scope: CoroutineScope,
    secret: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onLoggedIn: (Credentials) -> Unit,
    server: MutableState<String>,
) {
    // Parsing happens before any network call; an unreadable key sets `KEY_NOT_READ` and returns
    // without touching `busy`.
    val parsed = SecretKeyFormat.parse(secret.value)
    if (parsed == null) {
        error.value = KEY_NOT_READ
        return
    }
    error.value = null
    busy.value = true
    // The coroutine is not kept in `job`, so leaving the key page does not stop it. `finally`
    // clears `busy` whether the login succeeds or throws.
    scope.launch {
        try {
            // The server is normalized at call time, so a change made in the sheet before
            // submitting takes effect.
            onLoggedIn(AuthService.loginWithSecret(AuthService.normalizeServerUrl(server.value), parsed))
        } catch (e: Exception) {
            // Failures go through `keyLoginError`, which singles out a rejected key.
            error.value = keyLoginError(e)
        } finally {
            busy.value = false
        }
    }
}

/**
 * Waiting page for app login: a spinner and status line, then the current error, then reopen and
 * copy actions, then Back. The reopen and copy buttons appear only once a request exists, and both
 * use that request's deep link.
 */
@Composable
private fun ColumnScope.AppLoginContent(
    request: AuthService.AppLinkRequest?,
    error: String?,
    openLink: (String, (Boolean) -> Unit) -> Unit,
    onCopy: (AuthService.AppLinkRequest) -> Unit,
    onFailed: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 56.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(48.dp), strokeWidth = 4.dp)
        AppText(
            "Ждём подтверждения в Happier…",
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
    }
    // Shows either the open-failure message or the error set by `startAppLogin`, such as an
    // expired request.
    if (error != null) {
        Notice(error, tone = NoticeTone.Danger)
    }
    if (request != null) {
        PillButton(
            label = "Открыть Happier ещё раз",
            onClick = { openLink(request.deepLink) { ok -> if (!ok) onFailed() } },
            size = ButtonSize.Large,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        )
        PillButton(
            label = "Скопировать ссылку подключения",
            onClick = { onCopy(request) },
            kind = ButtonKind.Secondary,
            size = ButtonSize.Large,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    // The 44 dp minimum height keeps the text button tall enough to tap.
    TextButton(
        onClick = onBack,
        modifier = Modifier.align(Alignment.CenterHorizontally).heightIn(min = 44.dp),
    ) { AppText("Назад") }
}

/** Content of one page, on 16 dp margins. */
@Composable
private fun Page(
    content: @Composable ColumnScope.() -> Unit,
) {
    // The 4 dp spacing separates each child of a page, such as the rows on the choice page.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) { content() }
}

/**
 * Choice page: a heading, four ways in in a fixed order, and the server row last. Each way only
 * reports its tap through its callback.
 */
@Composable
private fun ChooseMode(
    showBack: Boolean,
    serverRow: @Composable () -> Unit,
    onQr: () -> Unit,
    onKey: () -> Unit,
    onInvite: () -> Unit,
    onApp: () -> Unit,
) {
    // Signed-in users adding a server get a different title than a first sign-in.
    AppText(
        text = if (showBack) "Ещё один сервер" else "Уже есть аккаунт",
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 6.dp),
        style = largeTitleStyle().copy(fontSize = 36.sp, lineHeight = 42.sp),
    )

    // Each `Way` pairs a title and subtitle with an icon and hue, and forwards taps to the given
    // callback.
    Way("Войти по QR-коду", "с другого вашего устройства", Icons.Outlined.QrCodeScanner, Hue.Blue, onQr)
    Way("Ключ восстановления", "если других устройств нет", Icons.Outlined.Key, Hue.Amber, onKey)
    Way("Создать аккаунт по приглашению", "по коду от друга", Icons.Outlined.ConfirmationNumber, Hue.Green, onInvite)
    Way("Войти через приложение Happier", "если оно стоит на телефоне", Icons.AutoMirrored.Outlined.OpenInNew, Hue.Violet, onApp)
    serverRow()
}

/**
 * Each way sits in its own `Group`, so the rows are drawn as separate blocks rather than one list.
 */
@Composable
private fun Way(title: String, subtitle: String, icon: ImageVector, hue: Hue, onClick: () -> Unit) {
    Group {
        NavRow(title, subtitle, icon, hue = hue, onClick = onClick)
    }
}

/** Edits the server address; dismissing leaves it unchanged. */
@Composable
private fun ServerSheet(current: String, onDone: (String) -> Unit, onDismiss: () -> Unit) {
    // The text is seeded from `current` only when the sheet enters composition. Closing removes
    // the sheet, so reopening starts again from the saved server.
    val text = remember { mutableStateOf(current) }
    // Dismissing calls only `onDismiss`, so edits made in the field are dropped.
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Сервер", modifier = Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge)
            // The keyboard's Done key and the button below both pass the trimmed text, so
            // surrounding spaces never reach `server`.
            AppTextField(
                value = text.value,
                onValueChange = { text.value = it },
                leadingIcon = { Icon(Icons.Outlined.Dns, null) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onDone(text.value.trim()) }),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            AppText(
                text = "Обычно менять не нужно: свой адрес даёт тот, у кого свой сервер ZenmeRex.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = quietStyle(),
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            // Adds 4 dp to the column's 12 dp spacing, setting the button a little further from
            // the hint.
            Spacer(modifier = Modifier.height(4.dp))
            PillButton(
                label = "Готово",
                onClick = { onDone(text.value.trim()) },
                size = ButtonSize.Large,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Recovery key input: monospaced, hidden by default, with a show/hide toggle. */
@Composable
fun RecoveryKeyField(
    value: String,
    onChange: (String) -> Unit,
    error: String?,
    onGo: () -> Unit,
) {
    // Local to the field and starting hidden, so the key is masked each time the field enters
    // composition.
    val visible = remember { mutableStateOf(false) }
    AppTextField(
        value = value,
        // A line break in the input submits the key; the break itself is dropped.
        onValueChange = {
            if (it.contains('\n')) {
                // For example, typing `ABCDE` and then Enter gives `ABCDE` plus a line break:
                // `onChange` receives `ABCDE`, then `onGo` runs. Because the parent writes a
                // MutableState, `onGo` already sees the stripped value.
                onChange(it.replace("\n", ""))
                onGo()
            } else {
                onChange(it)
            }
        },
        style = MaterialTheme.typography.bodyLarge.copy(
            fontSize = 18.sp,
            fontFamily = MonoFamily,
            lineHeight = 26.sp,
        ),
        placeholder = { AppText("XXXXX-XXXXX-…") },
        isError = error != null,
        trailingIcon = {
            IconButton(onClick = { visible.value = !visible.value }) {
                // The icon and its description describe the action a tap will take, so a visible
                // key shows the hide icon.
                Icon(
                    if (visible.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    if (visible.value) "Скрыть" else "Показать",
                )
            }
        },
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { onGo() }),
        minLines = 3,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
    )
    // An error replaces the hint instead of appearing below it, so the field is followed by one
    // line of text either way.
    if (error != null) {
        AppText(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme
            .typography.bodyMedium,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    } else {
        // The hint tells where the key can be found, for an account made here and for one made in
        // the companion app.
        AppText(
            "ZenmeRex показал ключ, когда создавал аккаунт; " +
                "у аккаунта Happier он в Happier → Настройки → Аккаунт.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = quietStyle(),
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}

/** Shown when the recovery key cannot be parsed. */
const val KEY_NOT_READ = "Ключ не распознан. Нужен ключ восстановления — группы по 5 символов."

/** Only an auth rejection (a 401) is blamed on the key; anything else gets the
 *  generic error text. */
fun keyLoginError(e: Exception): String {
    // A null message becomes empty, which fails the check below and falls through to the generic
    // text.
    val msg = e.message.orEmpty()
    // This is a substring check, so any message containing 401, such as a status line reading 401
    // Unauthorized, is reported as a key the server refused.
    if (msg.contains("401")) return "Сервер не принял ключ. Проверьте, что это ключ от этого сервера."
    // Every other failure, including network errors, gets the text that `ErrorText` derives, with
    // a generic login-error fallback.
    return ErrorText.of(e, "Ошибка входа")
}
