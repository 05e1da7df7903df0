package com.zenmerex.app.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.theme.LocalExtraColors

/** A tool's change in lines, as "+12 −3": added in the success colour, removed in the danger colour; a zero side is left out. */
@Composable
internal fun DiffStat(added: Int, removed: Int) {
    val colors = LocalExtraColors.current
    AppText(
        buildAnnotatedString {
            if (added > 0) withStyle(SpanStyle(color = colors.success)) { append("+$added") }
            if (added > 0 && removed > 0) append(" ")
            if (removed > 0) withStyle(SpanStyle(color = colors.danger)) { append("−$removed") }
        },
        style = MaterialTheme.typography.labelMedium,
    )
}
