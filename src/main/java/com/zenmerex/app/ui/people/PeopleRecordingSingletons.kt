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
    internal var `lambda$300221889`: @Composable () -> Unit = {
        Icon(RoundButtonIcon, null)
    }

    
    internal var `lambda$106821308`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Mic, null)
    }

    
    /**
     * The description reads "cancel recording" for screen readers.
     */
    internal var `lambda$214661714`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "Отменить запись")
    }

    
    internal var `lambda$1814952420`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "Удалить запись")
    }

    
    internal var `lambda$-179264022`: @Composable RowScope.() -> Unit = {
        AppText("Пропустить")
    }

    
    /**
     * Same icon and label as lambda$1814952420, but a separate instance, so editing one leaves the
     * other unchanged.
     */
    internal var `lambda$-766905978`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "Удалить запись")
    }

    
    /**
     * Only this icon is sized explicitly, at 20 dp; the others keep Icon's default 24 dp.
     */
    internal var `lambda$1371537627`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "Закрыть", modifier = Modifier.size(20.dp))
    }
}
