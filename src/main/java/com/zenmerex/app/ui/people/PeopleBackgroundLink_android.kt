/*
 * Shows a card inviting the user to turn on background-link mode, plus a helper that opens the
 * system app-details page. On each recomposition the card decides whether to show itself by
 * passing the chat count, the mode and the dismissed flag to BackgroundLinkOffer.shown. Collecting
 * prefs.version makes those reads run again when prefs change. Each button either enables the mode
 * and syncs the background service, opens settings, or sets the dismissed flag.
 */
package com.zenmerex.app.ui.people

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ZenmeRexApp
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.notify.BackgroundLinkOffer
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton

/** Opens ZenmeRex's own app details settings page; a failure is only logged. */
fun openBatterySettings(context: Context) {
    // runCatching catches any exception from startActivity, such as no activity handling the
    // intent, so tapping the button cannot crash the screen; only the exception's class name is
    // logged.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the launch work when the given context is not an Activity.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.onFailure { AppLog.w("BackgroundLink", "app settings did not open: ${it.javaClass.simpleName}") }
}

/**
 * Pitch for background-link mode. Shown only while [BackgroundLinkOffer.shown] allows it for the
 * given number of personal chats, the current mode and the dismissed flag.
 */
@Composable
fun BackgroundLinkCard(prefs: AppPrefs, personalChats: Int) {
    prefs.version.collectAsState().value // re-evaluate when the mode or the offer flag changes
    val context = LocalContext.current
    // Returning before any UI is emitted means a hidden card takes no layout space. The dismissed
    // key here must match the one the last button writes.
    if (!BackgroundLinkOffer.shown(
            personalChats,
            prefs.backgroundLink,
            prefs.flag("people.backgroundLinkOffer.dismissed", false)
        )
    ) return
    // The background is the theme's primary colour at 12% opacity, so it follows light and dark
    // themes.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
    ) {
        Column(
            modifier = Modifier.padding(
                start = 16.dp, top = 12.dp, end = 8.dp, bottom = 4.dp
            )
        ) {
            AppText(
                "Чтобы не пропускать сообщения — включите фоновую связь",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            AppText(
                "Если сообщения всё равно опаздывают, разрешите ZenmeRex работать в фоне без " +
                    "ограничений батареи, а на OnePlus и OPPO (ColorOS) включите ещё «Автозапуск».",
                modifier = Modifier.padding(top = 4.dp, end = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(verticalAlignment = Alignment.Top) {
                // The mode is set before the sync so the service sees the new value. If the
                // application is not ZenmeRexApp, the as? cast and ?. calls skip the sync, but
                // the preference is still saved.
                TextButton(onClick = {
                    prefs.backgroundLink = true
                    (context.applicationContext as? ZenmeRexApp)?.container?.syncBackgroundService()
                }) { AppText("Включить") }
                // This button changes no preference, so the card stays visible after returning
                // from settings.
                TextButton(onClick = { openBatterySettings(context) }) { AppText("Открыть настройки") }
                // Only this flag is changed; the mode stays as it was.
                TextButton(onClick = { prefs.setFlag("people.backgroundLinkOffer.dismissed", true) }) { AppText("Не сейчас") }
            }
        }
    }
}
