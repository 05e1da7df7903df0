package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue

/**
 * Общие composable-лямбды экрана GroupAssistantSettings: плитки настроек,
 * тексты кнопок и иконка «Назад».
 */
internal object GroupAssistantSettingsSingletons {

    // -131431950
    val forumTile = @Composable { SettingTile(Icons.Outlined.Forum, Hue.Violet) }

    // 1572054569
    val inboxTile = @Composable { SettingTile(Icons.Outlined.Inbox, Hue.Violet) }

    // 2039141481
    val tuneTile = @Composable { SettingTile(Icons.Outlined.Tune, Hue.Grey) }

    // -1662840332
    val retrySaveText: @Composable (RowScope.() -> Unit) = { AppText("Повторить сохранение") }

    // 495136669
    val discardChangesText: @Composable (RowScope.() -> Unit) = { AppText("Отменить изменения") }

    // -577970038
    val backIcon = @Composable { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад") }

}
