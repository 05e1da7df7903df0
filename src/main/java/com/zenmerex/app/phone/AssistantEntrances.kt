package com.zenmerex.app.phone

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.zenmerex.app.core.AppLog
import com.zenmerex.shared.R

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Входы «позвать ассистента» на самом телефоне: ярлык в лаунчере и плитка в шторке.
 * Здесь же помним, стоит ли плитка.
 */
object AssistantEntrances {
    /**
     * Shortcut id; pinned() looks for this id, so changing it loses track of shortcuts already
     * pinned.
     */
    const val CALL_ID = "call-assistant"
    const val LABEL = "Позвать ассистента"

    /** Подпись плитки в шторке. */
    const val TILE_LABEL = "Ассистент"

    /**
     * Shared by every caller, so the tile service and the screens see one value; null means
     * nothing has been saved yet.
     */
    private val tile = MutableStateFlow<Boolean?>(null)

    private fun shortcut(context: Context) = ShortcutInfoCompat.Builder(context, CALL_ID)
        .setShortLabel("Ассистент")
        .setLongLabel(LABEL)
        .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
        .setIntent(AssistEntryActivity.open(context))
        .setRank(0)
        .build()

    /** Публикует ярлык как динамический; ошибки только пишутся в лог. */
    fun publish(context: Context) {
        // A dynamic shortcut with the same id is replaced rather than added again, so repeated
        // publishing is harmless.
        runCatching { ShortcutManagerCompat.pushDynamicShortcut(context, shortcut(context)) }
            .onFailure { AppLog.w("PhoneAssistant", "shortcut", it) }
    }

    /** Параметры ярлыка. */
    internal fun callShortcut(context: Context): ShortcutInfoCompat = shortcut(context)

    /** Умеет ли лаунчер закреплять ярлыки. */
    fun canPin(context: Context): Boolean = ShortcutManagerCompat.isRequestPinShortcutSupported(context)

    /** Просить лаунчер поставить ярлык на экран; false — если не вышло. */
    fun pin(context: Context): Boolean =
        runCatching { ShortcutManagerCompat.requestPinShortcut(context, shortcut(context), null) }
            .getOrDefault(false)

    /** Стоит ли уже на экране. */
    fun pinned(context: Context): Boolean = runCatching {
        // Only pinned shortcuts are matched by CALL_ID; any failure reads as not pinned.
        ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_PINNED)
            .any { it.id == CALL_ID }
    }.getOrDefault(false)

    /**
     * Стоит ли плитка в шторке — по сохранённому. null — ещё неизвестно.
     */
    fun tileAdded(context: Context): StateFlow<Boolean?> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Without the contains() check a missing key would read as false and hide the unknown
        // state. Every call rereads and overwrites the shared flow.
        tile.value = if (prefs.contains(KEY_TILE)) prefs.getBoolean(KEY_TILE, false) else null
        return tile
    }

    fun tileAdded(context: Context, added: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_TILE, added).apply()
        // The saved value is written before the flow changes, so a later read of the preferences
        // agrees with it.
        tile.value = added
    }

    fun tileResult(context: Context, code: Int) {
        AppLog.i("PhoneAssistant", "tile: $code")
        when {
            // Result codes exist only from API 33, so older versions ignore the callback.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> Unit
            // system pop-up: tile added or already there.
            code == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
                code == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED ->
                tileAdded(context, true)
            // Any other result code leaves the saved state unchanged.
            code == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED ->
                tileAdded(context, false)
        }
    }

    /**
     * Same API 33 check that addTile and tileResult use.
     */
    fun canAddTile() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /**
     * Попросить систему добавить плитку — появится системный диалог.
     */
    fun addTile(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        runCatching {
            context.getSystemService(StatusBarManager::class.java).requestAddTileService(
                ComponentName(context, AssistantTileService::class.java),
                "Ассистент",
                Icon.createWithResource(context, R.drawable.ic_stat_agent),
                context.mainExecutor,
            ) { code -> tileResult(context, code) }
        }.onFailure { AppLog.w("PhoneAssistant", "add tile", it) }
    }

    private const val PREFS = "phone-assistant"
    private const val KEY_TILE = "tileAdded"
}
