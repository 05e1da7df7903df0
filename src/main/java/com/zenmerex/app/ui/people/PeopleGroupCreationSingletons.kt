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
    private val myAvatarLambda: @Composable () -> Unit = {
                MyAvatar(size = 40.dp)
    }

    private val groupNameLabelLambda: @Composable () -> Unit = {
                AppText(text = "Название группы")
    }

    private val closeCreationTitleLambda: @Composable () -> Unit = {
                AppText(text = "Закрыть создание группы?")
    }

    /**
     * Dialog body. It tells the user that closing does not cancel a creation already started: it
     * resumes once connectivity returns.
     */
    private val closeCreationBodyLambda: @Composable () -> Unit = {
        AppText(
            text = "Если создание уже началось, оно продолжится после восстановления связи. Группа появится в списке чатов."
        )
    }

    private val stayTextLambda: @Composable RowScope.() -> Unit = {
                AppText(text = "Остаться")
    }

    private val closeTextLambda: @Composable RowScope.() -> Unit = {
                AppText(text = "Закрыть")
    }

    internal val myAvatar: @Composable () -> Unit
        get() = myAvatarLambda

    internal val groupNameLabel: @Composable () -> Unit
        get() = groupNameLabelLambda

    internal val closeCreationTitle: @Composable () -> Unit
        get() = closeCreationTitleLambda

    internal val closeCreationBody: @Composable () -> Unit
        get() = closeCreationBodyLambda

    internal val stayText: @Composable RowScope.() -> Unit
        get() = stayTextLambda

    internal val closeText: @Composable RowScope.() -> Unit
        get() = closeTextLambda
}
