package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Hue

/**
 * A page only this platform has (this computer, the phone's node, the phone assistant, the helper
 * on screen, the 3D avatar). [showPro] marks it premium; [needsClient] pages get the client (null
 * otherwise); an [isScreen] page fills the screen instead of a scrolling column; a [connect] page
 * is listed under «Подключения» rather than «Экспериментальное».
 */
class SettingsExtraPage(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val showPro: Boolean = false,
    val needsClient: Boolean = false,
    val accent: Hue = Hue.Accent,
    val isScreen: Boolean = false,
    val connect: Boolean = false,
    val content: @Composable (HappierClient?) -> Unit,
)
