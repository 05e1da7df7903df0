package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.MachineInfo
import kotlinx.coroutines.delay

/** Whether the computer runs Windows (node's platform "win32"). */
val MachineInfo.isWindows: Boolean get() = platform == "win32" || platform == "windows"

/** A readable name of a node platform string. */
fun systemName(platform: String): String = when (platform.lowercase()) {
    "win32", "windows" -> "Windows"
    "darwin", "macos" -> "macOS"
    "linux" -> "Linux"
    "android" -> "Android"
    else -> platform
}

/** A short state of the computer: online with its version, or since when it is offline. */
fun summary(info: MachineInfo, now: Long = System.currentTimeMillis()): String = when {
    info.revoked -> "отключён от аккаунта"
    info.active -> listOfNotNull("в сети", info.cliVersion).joinToString(" · ")
    info.activeAt <= 0L -> "не в сети"
    else -> "не в сети · был ${ago(now - info.activeAt)}"
}

private fun ago(ms: Long): String {
    val min = (ms / 60_000L).coerceAtLeast(0L)
    return when {
        min < 1 -> "только что"
        min < 60 -> "$min мин назад"
        min < 24 * 60 -> "${min / 60} ч назад"
        else -> "${min / (24 * 60)} дн назад"
    }
}

/** The current time, ticking every second while [running] (for elapsed times on screen). */
@Composable
fun rememberNow(running: Boolean): Long {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(running) {
        now.longValue = System.currentTimeMillis()
        while (running) { delay(1_000L); now.longValue = System.currentTimeMillis() }
    }
    return now.longValue
}
