/*
 * Lists the pages of the assistant editor, each with a title, subtitle, icon and colour hue; a
 * page that passes no hue gets the accent hue. Three pages sit under another page through parent:
 * Sleep under Memory, VoiceModel under Voice, and VoicePick under VoiceModel. The inner flag is
 * true for just those three pages.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Compress
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.ui.common.Hue

/**
 * Страница редактора ассистента. [parent] задаёт вложенность.
 */
enum class AssistantPage(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val hue: Hue = Hue.Accent,
) {
    /**
     * Main passes Hue.Accent explicitly, which is the same as the default, so dropping that
     * argument changes nothing.
     */
    Main("Основное", "Имя, аватар, роль, характер", Icons.Outlined.Person, Hue.Accent),
    Model("Модель и мышление", "На чём работает и как глубоко думает",
        Icons.Outlined.Tune, Hue.Orange),
    Memory("Память", "Что помнит, блокнот фактов, режим памяти",
        Icons.Outlined.Psychology, Hue.Blue),
    /**
     * Voice and VoicePick share the title "Голос", so the title alone does not tell these pages
     * apart.
     */
    Voice("Голос", "Читать ли ответы вслух и каким голосом",
        Icons.Outlined.GraphicEq, Hue.Pink),
    Schedules("Расписания", "Что делает сам по времени", Icons.Outlined.EventRepeat,
        Hue.Amber),
    Rights("Права и песочница", "Что может без вас, поручения, песочница",
        Icons.Outlined.VerifiedUser, Hue.Leaf),
    Groups("В группах", "Кому отвечает и что видит в группах", Icons.Outlined.Groups,
        Hue.Violet),
    Notify("Уведомления", "Как везде, без звука или всегда", Icons.Outlined.Notifications,
        Hue.Red),
    Expert("Контекст", "Когда сжимать и обновлять длинный разговор", Icons.Outlined.Compress,
        Hue.Grey),
    Sleep("Сон", "Когда ассистенты спят, как прошли ночи", Icons.Outlined.Bedtime, Hue.Blue),
    /**
     * VoiceModel reuses the GraphicEq icon of Voice and the same pink hue.
     */
    VoiceModel("Модель голоса", "Модель, проба, голос, звучание", Icons.Outlined.GraphicEq,
        Hue.Pink),
    VoicePick("Голос", "Каким голосом читать ответы", Icons.Outlined.RecordVoiceOver,
        Hue.Pink);

    /** Родительская страница для вложенных, иначе null. */
    val parent: AssistantPage?
        get() = when (this) {
            VoiceModel -> Voice
            // VoicePick's parent is itself nested, so following parent from VoicePick takes two
            // steps to reach a top-level page: VoicePick, then VoiceModel, then Voice.
            VoicePick -> VoiceModel
            Sleep -> Memory
            else -> null
        }

    /** Вложенная страница, то есть у неё есть родитель. */
    val inner: Boolean get() = parent != null
}
