package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Shared slot for the photo button label. It is built once and reused on every call.
 */
internal object PeopleEmojiAvatarSingletons {
    private val lambda_1865906269: @Composable RowScope.() -> Unit = {
                AppText(text = "Поставить фото")
    }

    internal val getLambda_1865906269: @Composable RowScope.() -> Unit
        get() = lambda_1865906269
}
