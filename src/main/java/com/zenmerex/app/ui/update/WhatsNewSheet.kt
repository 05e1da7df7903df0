package com.zenmerex.app.ui.update

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.m3.markdownColor
import com.zenmerex.app.core.update.UpdateNotices
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.quietStyle

/** What is new in [item]'s version: its title and version, then its notes as markdown. */
@Composable
fun WhatsNewSheet(item: UpdateNotices.Item, onDismiss: () -> Unit) {
    AdaptiveSheet(onDismiss = onDismiss) {
        AppText("Что нового", Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleLarge)
        AppText("${item.title} ${item.version}", Modifier.padding(horizontal = 20.dp, vertical = 4.dp), style = quietStyle())
        val notes = item.notes
        if (notes.isNullOrBlank()) {
            AppText("Описание этой версии появится в истории изменений.", Modifier.padding(20.dp))
        } else {
            ChatMarkdown(notes, markdownColor(),
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp))
        }
    }
}
