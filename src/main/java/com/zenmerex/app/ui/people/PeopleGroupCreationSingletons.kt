package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText

/**
 * Slots for group creation and its close-confirmation dialog. Each is built once when the object
 * loads, and its getter always returns that same instance.
 */
internal object PeopleGroupCreationSingletons {
    private val lambda_53919678: @Composable () -> Unit = {
                MyAvatar(size = 40.dp)
    }

    private val lambda_1453704635: @Composable () -> Unit = {
                AppText(text = "Название группы")
    }

    private val lambda_1393100989: @Composable () -> Unit = {
                AppText(text = "Закрыть создание группы?")
    }

    /**
     * Dialog body. It tells the user that closing does not cancel a creation already started: it
     * resumes once connectivity returns.
     */
    private val lambda_1698735518: @Composable () -> Unit = {
        AppText(
            text = "Если создание уже началось, оно продолжится после восстановления связи. Группа появится в списке чатов."
        )
    }

    private val lambda_142515160: @Composable RowScope.() -> Unit = {
                AppText(text = "Остаться")
    }

    private val lambda_468753898: @Composable RowScope.() -> Unit = {
                AppText(text = "Закрыть")
    }

    internal val getLambda_53919678: @Composable () -> Unit
        get() = lambda_53919678

    internal val getLambda_1453704635: @Composable () -> Unit
        get() = lambda_1453704635

    internal val getLambda_1393100989: @Composable () -> Unit
        get() = lambda_1393100989

    internal val getLambda_1698735518: @Composable () -> Unit
        get() = lambda_1698735518

    internal val getLambda_142515160: @Composable RowScope.() -> Unit
        get() = lambda_142515160

    internal val getLambda_468753898: @Composable RowScope.() -> Unit
        get() = lambda_468753898
}
