package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

/**
 * Each field holds one shared lambda instance that every caller reuses.
 */
internal object PeopleRecordingSingletons {
    
    /**
     * A null content description makes accessibility services skip this icon, so the label has to
     * come from the surrounding control.
     */
    internal var roundButtonIcon: @Composable () -> Unit = {
        Icon(RoundButtonIcon, null)
    }

    
    internal var micIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Mic, null)
    }

    
    /**
     * The description reads "cancel recording" for screen readers.
     */
    internal var cancelRecordingIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "Отменить запись")
    }

    
    internal var deleteRecordingIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "Удалить запись")
    }

    
    internal var skipText: @Composable RowScope.() -> Unit = {
        AppText("Пропустить")
    }

    
    /**
     * Same icon and label as deleteRecordingIcon, but a separate instance, so editing one leaves the
     * other unchanged.
     */
    internal var deleteRecordingIconCopy: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "Удалить запись")
    }

    
    /**
     * Only this icon is sized explicitly, at 20 dp; the others keep Icon's default 24 dp.
     */
    internal var closeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "Закрыть", modifier = Modifier.size(20.dp))
    }
}
