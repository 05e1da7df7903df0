package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Общая composable-лямбда экрана AvatarEmotions: текст кнопки закрытия.
 */
internal object AvatarEmotionsSingletons {

    // -369834158
val closeText: @Composable (RowScope.() -> Unit) = { AppText("Закрыть") }

}
