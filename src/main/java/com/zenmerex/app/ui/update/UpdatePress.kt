package com.zenmerex.app.ui.update

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.update.UpdateNotices

/**
 * Сценарий нажатия на обновляемый пункт: спросить, а потом — качать и ставить.
 */
class UpdatePress {

    /**
     * Null means no sheet is shown. Sheet reads this as Compose state, so assigning an item here
     * is what opens it.
     */
    internal var asking by mutableStateOf<UpdateNotices.Item?>(null)

    /** Нажали «Обновить». Если нужно спросить, UpdateNotices отдаёт пункт сюда. */
    fun press(item: UpdateNotices.Item) {
        UpdateNotices.press(item) { asking = it }
    }

    /** Окно запроса обновления, если сейчас спрашиваем. */
    @Composable
    fun Sheet() {
        val it = asking ?: return
        // Every button clears asking before running its action, so the sheet closes even when that
        // action is null.
        BusyUpdateSheet(
            title = if (it.app) "Обновить ZenmeRex сейчас?"
                       else "Обновить «${it.title}» сейчас?",
            onWait = { asking = null; it.update?.invoke() },
            onNow = { asking = null; it.updateNow?.invoke() },
            onDismiss = { asking = null },
            who = it.whose?.invoke() ?: emptyList(),
        )
    }
}
