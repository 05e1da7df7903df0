/*
 * Quick-settings tile that opens AssistEntryActivity on tap and keeps the stored tile flag in
 * AssistantEntrances in step with the system: adding and listening set it true, removal sets it
 * false. Launch failures are only logged.
 */
package com.zenmerex.app.phone

import android.app.PendingIntent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import com.zenmerex.app.core.AppLog

/**
 * Плитка в шторке: «позвать ассистента» одним касанием. Открывает [AssistEntryActivity].
 */
class AssistantTileService : TileService() {

    override fun onTileAdded() {
        super.onTileAdded()
        AssistantEntrances.tileAdded(this, true)
    }

    override fun onTileRemoved() {
        super.onTileRemoved()
        AssistantEntrances.tileAdded(this, false)
    }

    override fun onStartListening() {
        super.onStartListening()
        // Шторка нас слушает — значит, плитка стоит.
        AssistantEntrances.tileAdded(this, true)
        // qsTile may be null, in which case nothing is redrawn; otherwise the tile is always shown
        // inactive with the shared label.
        qsTile?.apply {
            state = Tile.STATE_INACTIVE
            label = AssistantEntrances.TILE_LABEL
            updateTile()
        }
    }

    override fun onClick() {
        super.onClick()
        val intent = AssistEntryActivity.open(this)
        runCatching {
            // From Android 14 the PendingIntent overload is used; request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ))
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(intent)
            }
        }.onFailure { AppLog.w("PhoneAssistant", "tile", it) }
    }
}
