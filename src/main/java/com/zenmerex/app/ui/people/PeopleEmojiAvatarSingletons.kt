package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Shared slot for the photo button label. It is built once and reused on every call.
 */
internal object PeopleEmojiAvatarSingletons {
    private val setPhotoTextLambda: @Composable RowScope.() -> Unit = {
                AppText(text = "Поставить фото")
    }

    internal val setPhotoText: @Composable RowScope.() -> Unit
        get() = setPhotoTextLambda
}
