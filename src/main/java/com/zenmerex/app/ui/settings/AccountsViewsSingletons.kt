package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextBlock

// Static composable content reused by the accounts screens (button labels, hints, dialog titles).
internal object AccountsViewsSingletons {
    /**
     * The RowScope receiver fits row-scoped slots such as button content. Each value is built once
     * in this object, so every use gets the same lambda instance.
     */
    internal val deleteText: @Composable RowScope.() -> Unit = {
        AppText("Удалить")
    }

    internal val deleteCancelText: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }

    /**
     * Has no receiver, so it fits plain slots such as a placeholder. It shows a sample account
     * name.
     */
    internal val accountNamePlaceholder: @Composable () -> Unit = {
        AppText("Например, Рабочий")
    }

    internal val signInCancelText: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }

    internal val signInText: @Composable RowScope.() -> Unit = {
        AppText("Войти")
    }

    /**
     * The ColumnScope receiver limits it to column-scoped slots. It explains the one-time code
     * sign-in.
     */
    internal val oneTimeCodeBlock: @Composable ColumnScope.() -> Unit = {
        TextBlock("ZenmeRex покажет одноразовый код. Его нужно ввести на странице входа OpenAI в том аккаунте ChatGPT, который вы добавляете.")
    }

    internal val getCodeText: @Composable RowScope.() -> Unit = {
        AppText("Получить код")
    }

    /**
     * The paste icon has no visible text, so contentDescription is what screen readers announce.
     */
    internal val pasteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.ContentPaste,
            contentDescription = "Вставить",
        )
    }

    internal val switchAccountsTitle: @Composable () -> Unit = {
        AppText("Переключать аккаунты?")
    }

    internal val turnOnText: @Composable RowScope.() -> Unit = {
        AppText("Включить")
    }

    internal val turnOnCancelText: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }

    internal val switchText: @Composable RowScope.() -> Unit = {
        AppText("Переключить")
    }

    internal val switchCancelText: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }
}
