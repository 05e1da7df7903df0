package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText

/**
 * Each field is a lambda that captures nothing, so one shared instance can be reused wherever it
 * is passed.
 */
internal object MessageViewsSingletons {
    /**
     * Ignores the Color it receives and draws nothing.
     */
    @JvmField
    val noColorContent: @Composable ((Color) -> Unit) = {
    }

    @JvmField
    val nowText: @Composable (RowScope.() -> Unit) = {
        AppText("Сейчас")
    }

    @JvmField
    val editText: @Composable (RowScope.() -> Unit) = {
        AppText("Изменить")
    }

    @JvmField
    val editTextCopy: @Composable (RowScope.() -> Unit) = {
        AppText("Изменить")
    }

    @JvmField
    val retryText: @Composable (RowScope.() -> Unit) = {
        AppText("Повторить")
    }

    @JvmField
    val editTextCopy2: @Composable (RowScope.() -> Unit) = {
        AppText("Изменить")
    }

    /**
     * Same content as the next field; each is a separate instance, so changing one leaves the
     * other untouched.
     */
    @JvmField
    val typingDots: @Composable (() -> Unit) = {
        TypingDots(Modifier.padding(top = 4.dp))
    }

    @JvmField
    val typingDotsCopy: @Composable (() -> Unit) = {
        TypingDots(Modifier.padding(top = 4.dp))
    }

    /**
     * Empty row content that renders nothing.
     */
    @JvmField
    val emptyRow: @Composable (RowScope.() -> Unit) = {
    }

    @JvmField
    val resendText: @Composable (RowScope.() -> Unit) = {
        AppText("Отправить заново")
    }

    @JvmField
    val sendAgainText: @Composable (RowScope.() -> Unit) = {
        AppText("Отправить снова")
    }

    @JvmField
    val resumeText: @Composable (RowScope.() -> Unit) = {
        AppText("Продолжить")
    }

    @JvmField
    val pauseText: @Composable (RowScope.() -> Unit) = {
        AppText("Пауза")
    }

    /**
     * The icon has a null content description, so accessibility services announce only the text
     * label; the 4dp spacer keeps the 16dp icon off the text.
     */
    @JvmField
    val copyLabel: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Outlined.ContentCopy, null, Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        AppText("Копировать")
    }

    @JvmField
    val deleteText: @Composable (RowScope.() -> Unit) = {
        AppText("Удалить")
    }

    @JvmField
    val hideText: @Composable (RowScope.() -> Unit) = {
        AppText("Скрыть")
    }
}
