package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

internal object PeopleScanSingletons {
    
    /**
     * Row content for a button whose label asks to allow the camera so a QR code can be read.
     */
    internal var allowCameraText: @Composable RowScope.() -> Unit = {
        AppText("Разрешить камеру, чтобы прочитать QR")
    }
}
