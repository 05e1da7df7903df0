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
    internal val `lambda$-1932627160`: @Composable RowScope.() -> Unit = {
        AppText("Удалить")
    }

    internal val `lambda$859241830`: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }

    /**
     * Has no receiver, so it fits plain slots such as a placeholder. It shows a sample account
     * name.
     */
    internal val `lambda$579450488`: @Composable () -> Unit = {
        AppText("Например, Рабочий")
    }

    internal val `lambda$1559984976`: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }

    internal val `lambda$-1483073935`: @Composable RowScope.() -> Unit = {
        AppText("Войти")
    }

    /**
     * The ColumnScope receiver limits it to column-scoped slots. It explains the one-time code
     * sign-in.
     */
    internal val `lambda$1948183515`: @Composable ColumnScope.() -> Unit = {
        TextBlock("ZenmeRex покажет одноразовый код. Его нужно ввести на странице входа OpenAI в том аккаунте ChatGPT, который вы добавляете.")
    }

    internal val `lambda$1852559660`: @Composable RowScope.() -> Unit = {
        AppText("Получить код")
    }

    /**
     * The paste icon has no visible text, so contentDescription is what screen readers announce.
     */
    internal val `lambda$721715650`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.ContentPaste,
            contentDescription = "Вставить",
        )
    }

    internal val `lambda$218075323`: @Composable () -> Unit = {
        AppText("Переключать аккаунты?")
    }

    internal val `lambda$787266082`: @Composable RowScope.() -> Unit = {
        AppText("Включить")
    }

    internal val `lambda$202494432`: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }

    internal val `lambda$838867154`: @Composable RowScope.() -> Unit = {
        AppText("Переключить")
    }

    internal val `lambda$908515028`: @Composable RowScope.() -> Unit = {
        AppText("Отмена")
    }
}
