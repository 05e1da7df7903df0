package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.quietStyle

/** Whom the assistant answers, as the group's settings name it (a trial [TeamProfiles.Answers.Double] reads as everyone). */
fun groupTitle(answers: TeamProfiles.Answers): String = answers.inTrial().let { it.trialTitle ?: it.title }

/** What the assistant reads in the group. */
fun groupTitle(sees: TeamProfiles.Sees): String = sees.title

/** The line under a reading mode. */
internal fun groupHint(sees: TeamProfiles.Sees): String = when (sees) {
    TeamProfiles.Sees.Call -> "Только сообщение, в котором его позвали"
    TeamProfiles.Sees.Selected -> "Обращение и сообщения людей, которых вы выберете"
    TeamProfiles.Sees.Recent -> "Обращение и последние сообщения группы"
}

/** Padding of a choice row; a row with a note beneath keeps less room at its bottom. */
internal fun groupOptionPadding(hasNote: Boolean): PaddingValues =
    PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = if (hasNote) 2.dp else 12.dp)

/** The last forty messages of a group as a strip: the newest at the right, where the assistant reads. */
@Composable
internal fun LastFortyTimeline() {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth().height(10.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            repeat(40) { i ->
                val alpha = 0.25f + 0.75f * (i + 1) / 40f
                Box(Modifier.weight(1f).height(10.dp).background(MaterialTheme.colorScheme.primary.copy(alpha = alpha), RoundedCornerShape(2.dp)))
            }
        }
        AppText("Раньше ← последние 40 → сейчас", color = MaterialTheme.colorScheme.onSurfaceVariant, style = quietStyle())
    }
}

/** How many of the last messages [assistantName] reads (5…200). */
@Composable
internal fun WindowPicker(assistantName: String, window: Int, onChange: (Int) -> Unit) {
    Column {
        AppText("Сколько последних сообщений читает $assistantName", style = MaterialTheme.typography.bodyMedium)
        WindowStepper(window, onChange)
    }
}
