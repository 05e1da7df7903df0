/*
 * Holds the fixed labels and icons of the assistant menu, dialogs and forms as top-level
 * composable lambdas, each built once when the file loads and passed into slot parameters. Every
 * call site gets the same lambda instance, so Compose sees an unchanged argument across
 * recompositions. Lambdas with a RowScope receiver fit the content slot of Material 3 buttons, and
 * the others fit plain slots such as icons and titles.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.common.AppText

private val openInSeparateWindowText: @Composable () -> Unit = {
    AppText("Открыть в отдельном окне")
}

/**
 * A null content description marks the icon as decorative, so accessibility services skip it and
 * any spoken label must come from nearby text.
 */
private val openInNewIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null)
}

private val pushPinIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.PushPin, contentDescription = null)
}

private val inFolderText: @Composable () -> Unit = { AppText("В папку…") }

private val folderIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Folder, contentDescription = null)
}

private val personIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Person, contentDescription = null)
}

private val assistantProfileText: @Composable () -> Unit = { AppText("Профиль ассистента") }

private val answerForAllText: @Composable () -> Unit = { AppText("Отвечать за вас во всём?") }

/**
 * Unlike the other labels, this text is read from Assistants.AnswerMode.All rather than written
 * here.
 */
private val answerModeAllNote: @Composable () -> Unit =
    { AppText(Assistants.AnswerMode.All.note) }

private val trustButtonText: @Composable RowScope.() -> Unit = { AppText("Доверить") }

private val cancelDialogButtonText: @Composable RowScope.() -> Unit = { AppText("Отмена") }

private val nameText: @Composable () -> Unit = { AppText("Имя") }

private val cancelFormButtonText: @Composable RowScope.() -> Unit = { AppText("Отмена") }

private val saveButtonText: @Composable RowScope.() -> Unit = { AppText("Сохранить") }

private val closeButtonText: @Composable RowScope.() -> Unit = { AppText("Закрыть") }

/**
 * This is the only icon given a content description ("To the list"), so screen readers announce
 * it.
 */
private val backToListIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "К списку")
}

private val saveFormButtonText: @Composable RowScope.() -> Unit = { AppText("Сохранить") }
