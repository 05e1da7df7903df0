/*
 * Hosts the whole Compose UI and places it behind the optional app lock, which is unlocked with a
 * device biometric or screen-lock check. It also routes incoming intents into the shared
 * `ShellInbox`: notification sessions, table links, voice and assistant requests, and shares.
 * Lifecycle callbacks report visibility and user input to `AppLock` and `AwayWatch`. The
 * companion's `onScreen` and `shown` let other code see whether the activity is started. Each
 * settings read in the UI is cached per value of `prefs.version`, so bumping that version re-reads
 * all of them at once.
 */
package com.zenmerex.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.fragment.app.FragmentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zenmerex.app.core.games.tables.TableLinks
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.lock.UserCheck
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.TalkService
import com.zenmerex.app.phone.PhoneAssistant
import com.zenmerex.app.ui.common.LocalBubbleGlass
import com.zenmerex.app.ui.common.LocalGlass
import com.zenmerex.app.ui.common.LocalGlassZones
import com.zenmerex.app.ui.files.LocalRemoteFiles
import com.zenmerex.app.ui.lock.LockGate
import com.zenmerex.app.ui.login.LoginScreen
import com.zenmerex.app.ui.login.PcJoinPanel
import com.zenmerex.app.ui.onboarding.OnboardingConnect
import com.zenmerex.app.ui.onboarding.OnboardingHost
import com.zenmerex.app.ui.shell.ShellInbox
import com.zenmerex.app.ui.theme.ZenmeRexTheme
import com.zenmerex.app.ui.theme.InterfaceScale
import com.zenmerex.app.ui.theme.LocalDisplayPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import kotlin.coroutines.resume

class MainActivity : FragmentActivity() {

    /**
     * Receives resume and stop events. Its `away` value is copied into `inbox.fromOutside`
     * whenever an intent opens a session, a table or an assistant request.
     */
    private val away = AwayWatch()

    /**
     * A getter, so `AppLock.current` is re-read on every access. It may be null, which is why each
     * caller uses a safe call; when it is null the UI is shown without `LockGate`.
     */
    private val lock get() = AppLock.current

    override fun onStart() {
        super.onStart()
        // The `onScreen` setter also pushes the value into `shown`, so observers and `LockGate`'s
        // `isShown` lambda already see true when `lock.shown()` runs.
        onScreen = true
        lock?.shown()
    }

    override fun onResume() {
        super.onResume()
        away.resumed()
    }

    // передаём, включён ли ещё экран (без PowerManager считаем, что включён)
    override fun onStop() {
        super.onStop()
        onScreen = false
        lock?.hidden()
        val interactive = getSystemService(PowerManager::class.java)?.isInteractive ?: true
        away.stopped(interactive)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Called before every touch or key event is dispatched, so the lock gets an activity
        // signal for each input.
        lock?.input()
    }

    /**
     * Passed to `LockGate` as its way of confirming the user.
     */
    val userCheck = object : UserCheck {
        // биометрия или PIN/пароль устройства
        private val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK
            .or(BiometricManager.Authenticators.DEVICE_CREDENTIAL)

        // Returns a description only when `unavailable()` is null, so exactly one of the two
        // methods is non-null. Both query `BiometricManager` again on each call.
        override fun method(): String? = when (unavailable()) {
            null -> "отпечаток, лицо или PIN телефона"
            else -> null
        }

        override fun unavailable(): String? {
            // Any status other than `BIOMETRIC_SUCCESS` counts as unavailable, for example no
            // hardware, nothing enrolled, or no screen lock set.
            val ok = BiometricManager.from(this@MainActivity).canAuthenticate(authenticators) ==
                BiometricManager.BIOMETRIC_SUCCESS
            return if (ok) null else "На телефоне не задана блокировка экрана — подтвердить нечем"
        }

        override suspend fun confirm(reason: String): UserCheck.Result {
            // Returns before building a prompt, so no prompt is shown when it could only fail.
            unavailable()?.let { return UserCheck.Result.Unavailable(it) }
            // Suspends until one of the callbacks resumes it. `onAuthenticationFailed` is not
            // overridden, so a rejected fingerprint leaves the prompt open instead of ending the
            // call.
            return suspendCancellableCoroutine { cont ->
                val prompt = BiometricPrompt(
                    this@MainActivity,
                    ContextCompat.getMainExecutor(this@MainActivity),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            // The `isActive` checks stop a late callback from resuming a
                            // continuation that has already been cancelled or completed.
                            if (cont.isActive) cont.resume(UserCheck.Result.Confirmed)
                        }

                        override fun onAuthenticationError(code: Int, msg: CharSequence) {
                            // при отмене отказ идёт без текста ошибки
                            val passed = code == BiometricPrompt.ERROR_USER_CANCELED ||
                                code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                                code == BiometricPrompt.ERROR_CANCELED
                            // For example, `ERROR_LOCKOUT` gives `Refused` with the system
                            // message, while tapping cancel gives `Refused(text = null)`.
                            if (cont.isActive) cont.resume(
                                UserCheck.Result.Refused(text = if (passed) null else msg.toString()),
                            )
                        }
                    },
                )
                // No negative button text is set: AndroidX rejects a negative button when
                // `DEVICE_CREDENTIAL` is among the allowed authenticators.
                val info = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("ZenmeRex")
                    .setSubtitle("Разблокируйте, чтобы открыть чаты")
                    .setAllowedAuthenticators(authenticators)
                    .build()
                prompt.authenticate(info)
                // If the awaiting coroutine is cancelled, the prompt is dismissed. `runCatching`
                // keeps a failure while dismissing from escaping the cancellation handler.
                cont.invokeOnCancellation {
                    runCatching { prompt.cancelAuthentication() }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets `onSaveInstanceState` read the `incomingShareId` of the
        // newest intent.
        setIntent(intent)
        handleShare(intent)
    }

    // id входящей шары переживает пересоздание активити
    override fun onSaveInstanceState(outState: Bundle) {
        // Copies the current intent's `incomingShareId` extra. `onCreate` puts it back into the
        // intent after recreation.
        intent?.getStringExtra("incomingShareId")?.let { outState.putString("incomingShareId", it) }
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as ZenmeRexApp).container
        // The saved id is restored into the intent before `handleShare` runs, so share handling
        // sees it.
        if (savedInstanceState != null) {
            savedInstanceState.getString("incomingShareId")?.let {
                intent?.putExtra("incomingShareId", it)
            }
        }
        // после пересоздания повторно разбираем только share-интенты
        val isShareIntent = intent?.action in listOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)
        // A first launch handles any intent. After recreation only `SEND` and `SEND_MULTIPLE` are
        // handled again, so on rotation an `OPEN_SESSION` or `VIEW` intent is not pushed into the
        // inbox a second time.
        if (savedInstanceState == null || isShareIntent) {
            handleShare(intent)
        }

        setContent {
            // Every preference read below uses `remember(version)`. Values stay cached across
            // recompositions and are all re-read when the version changes.
            val version by container.prefs.version.collectAsState()
            val themeMode = remember(version) { container.prefs.themeMode }
            val dynamicColor = remember(version) { container.prefs.dynamicColor }
            val textScale = remember(version) { container.prefs.textScale }
            val uiScale = remember(version) { container.prefs.uiScale }
            val density = LocalDensity.current
            // Swaps the density for the whole tree, so `uiScale` and `textScale` resize everything
            // below, including the lock gate.
            CompositionLocalProvider(
                LocalDensity provides InterfaceScale.density(density, uiScale, textScale),
            ) {
                val choice = remember(version) { container.prefs.themeChoice() }
                val display = remember(version) { container.prefs.displayPrefs() }
                val hideInAppSwitcher = remember(version) { container.prefs.secureScreen }
                // Keyed on the setting, so the window flag changes only when the setting flips,
                // not on every recomposition.
                LaunchedEffect(hideInAppSwitcher) {
                    if (hideInAppSwitcher) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    }
                }
                val lockOn = remember(version) { container.prefs.appLockMode != AppLock.Mode.Off.id }
                // при включённой блокировке снимок для списка недавних не делаем
                LaunchedEffect(lockOn) {
                    // `setRecentsScreenshotEnabled` exists only from API 33. On older versions
                    // this step is skipped and only `FLAG_SECURE` applies.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        setRecentsScreenshotEnabled(!lockOn)
                    }
                }
                CompositionLocalProvider(
                    LocalDisplayPrefs provides display,
                    LocalGlass provides remember(version) { container.prefs.glass },
                    LocalBubbleGlass provides remember(version) { container.prefs.bubbleGlass },
                    LocalGlassZones provides remember(version) { container.prefs.glassZones },
                    LocalRemoteFiles provides container.remoteFiles,
                ) {
                    ZenmeRexTheme(themeMode, dynamicColor, choice) {
                        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                            val client by container.client.collectAsState()
                            // When a lock exists, content is shown only through `LockGate`. Its
                            // back action moves the task to the background instead of finishing
                            // the activity.
                            lock?.let { appLock ->
                                LockGate(
                                    lock = appLock,
                                    check = userCheck,
                                    isShown = { onScreen },
                                    onBack = { moveTaskToBack(true) },
                                ) {
                                    AppContent(container, client)
                                }
                            } ?: AppContent(container, client)
                        }
                    }
                }
            }
        }

    }

    @Composable
    private fun AppContent(container: AppContainer, client: HappierClient?) {
        // `loggedIn` depends only on whether a client exists, and `awaitingSocial` is always false
        // here.
        OnboardingHost(
            prefs = container.prefs,
            loggedIn = client != null,
            awaitingSocial = false,
            pcTab = OnboardingConnect(
                onGetLink = { link ->
                    startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, link)
                        },
                        "ZenmeRex для компьютера",
                    ))
                },
                linkPanel = { onClose ->
                    PcJoinPanel(
                        { creds, route ->
                            if (route != null) container.keepTunnel(route)
                            container.login(creds)
                        },
                        onClose,
                    )
                },
                autoGetLink = true,
            ),
        ) {
        // There are three states: no client shows login; a client with `addingServer` set shows
        // login for another server; otherwise the shell is shown.
        if (client == null) {
            LoginScreen(
                onLoggedIn = { container.login(it) },
                onTunnel = container::keepTunnel,
                onFriendInvite = { container.prefs.pendingFriendLink = it },
            )
        } else {
            // добавление сервера показывает вход поверх текущего клиента
            val addingServer by container.addingServer.collectAsState()
            if (addingServer) {
                // Back cancels adding a server instead of leaving the activity.
                BackHandler { container.cancelAddServer() }
                LoginScreen({ container.login(it) }, { container.cancelAddServer() }, container::keepTunnel)
            } else {
                // оболочка пересоздаётся при смене клиента
                key(client) {
                    AndroidShell(container, client, onHide = { moveTaskToBack(true) })
                }
            }
        }
        }
    }

    // сессия из уведомления, ссылка на таблицу, голос, ассистент или входящая шара
    private fun handleShare(intent: Intent?) {
        // Checks run in a fixed order and the first match returns. An `OPEN_SESSION` intent
        // without `sessionId` still returns here, without falling through to share handling. A
        // `VIEW` link that `TableLinks.read` rejects goes on to the voice, assistant and share
        // checks.
        if (intent == null) return
        if (intent.action == "com.zenmerex.app.OPEN_SESSION") {
            val id = intent.getStringExtra("sessionId")
            if (id != null) {
                // `fromOutside` is set before the session or table id, so anything watching
                // `openSession` or `openTable` already sees the matching away flag.
                inbox.fromOutside.value = away.away
                inbox.openSession.value = id
            }
            return
        }
        if (intent.action == Intent.ACTION_VIEW) {
            val link = intent.dataString?.takeIf { TableLinks.read(it) != null }
            if (link != null) {
                inbox.fromOutside.value = away.away
                inbox.openTable.value = link
                return
            }
        }
        if (TalkService.take(intent)) return
        if (PhoneAssistant.take(intent, inbox, away.away, applicationContext)) return
        val share = incomingShareFromIntent(applicationContext, intent, inbox) ?: return
        // Preparation runs on the IO dispatcher into a `spool` directory under `filesDir`. It is
        // tied to `lifecycleScope`, so it is cancelled if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) { share.prepare(File(filesDir, "spool")) }
    }

    companion object {
        /**
         * Lives in the companion, so one inbox is shared by every activity instance and
         * `PhoneAssistant`, and it survives recreation.
         */
        val inbox = ShellInbox()

        @Volatile
        var onScreen = false
            private set(value) {
                field = value
                shown.value = value
            }

        val shown = MutableStateFlow(false)
    }
}
