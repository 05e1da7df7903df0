package com.zenmerex.app.ui.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.lock.UserCheck
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.common.EmptyState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Decides what is on screen: the app content while unlocked, or the lock
 * screen while [AppLock.locked] is true.
 */
@Composable
fun LockGate(
    lock: AppLock,
    check: UserCheck,
    /** True while the UI is actually visible. */
    isShown: () -> Boolean = { true },
    /** Where "back" goes from the lock screen. */
    onBack: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val locked by lock.locked.collectAsState()
    // While locked, content leaves composition, so state remembered inside it is dropped.
    if (locked) LockScreen(lock, check, isShown, onBack) else content()

    // Calls [AppLock.tick] every 10 seconds while the gate is composed.
    LaunchedEffect(lock) {
        // Keyed on lock, so a new AppLock instance cancels and restarts this loop. It runs whether
        // locked or not and stops only when the gate leaves composition.
        while (true) { delay(10_000); lock.tick() }
    }
}

@Composable
private fun LockScreen(
    lock: AppLock,
    check: UserCheck,
    isShown: () -> Boolean,
    onBack: () -> Unit,
) {
    // Confirmations launched here are cancelled when LockScreen leaves composition.
    val scope = rememberCoroutineScope()
    /** The refusal text from the last confirmation, if any. */
    var refusal by remember { mutableStateOf<String?>(null) }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current

    // Put the keyboard away, then wait until the UI is shown before asking
    // for confirmation.
    LaunchedEffect(Unit) {
        // force = true clears focus even if the focused element would keep it.
        focus.clearFocus(force = true)
        keyboard?.hide()
        AppLog.i("AppLock", "locked: ${lock.reason}")
        // isShown is a plain function, not observable state, so it is polled every 300 ms.
        while (!isShown()) delay(300)
        ask(scope, lock, check) { refusal = it }
    }

    // Ask again whenever the lock requests it.
    LaunchedEffect(Unit) {
        // Each emission starts its own job through ask, so collection keeps going while a
        // confirmation is pending.
        lock.askAgain.collect { ask(scope, lock, check) { refusal = it } }
    }

    BackHandler(onBack = onBack)

    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // A refusal text takes precedence over the method hint. Nothing here resets refusal, so
        // the hint does not return while this screen stays up.
        EmptyState(
            icon = Icons.Outlined.Lock,
            title = "ZenmeRex заблокирован",
            text = refusal ?: check.method()?.let { "Подтвердите, что это вы: $it" }
                ?: "Подтвердите, что это вы",
            modifier = Modifier.widthIn(max = 420.dp).padding(24.dp),
            action = "Разблокировать",
            onAction = { ask(scope, lock, check) { refusal = it } },
        )
    }
}

/**
 * Every call starts a separate confirmation and returns its Job.
 */
private fun ask(
    scope: CoroutineScope,
    lock: AppLock,
    check: UserCheck,
    onRefused: (String?) -> Unit,
) = scope.launch {
    when (val result = lock.unlock {
        check.confirm("Подтвердите, что это вы, чтобы открыть ZenmeRex")
    }) {
        UserCheck.Result.Confirmed -> AppLog.i("AppLock", "unlocked")
        is UserCheck.Result.Refused -> onRefused(result.text)
        // The screen stays up and waits for an answer.
        UserCheck.Result.Busy -> {}
        // Nothing on this device to confirm with; the user is let in.
        is UserCheck.Result.Unavailable -> AppLog.w("AppLock", "nothing to confirm with here, let in: ${result.text}")
    }
}
