/*
 * Builds a consent alert for an assistant channel. The title and disclosure come from the channel,
 * followed by an optional pending message and an optional photo. The caller receives the user's
 * choice only through onAllow or onDismiss.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenmerex.app.R
import com.zenmerex.app.core.assistants.AssistantConsent
import com.zenmerex.app.ui.chat.LocalThumb
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.TextButton
import java.io.File

/** The consent prompt. Shows the channel's own disclosure ([AssistantConsent.Channel.words])
 * and, if a message is waiting, its exact words ([waiting]). */
@Composable
fun AssistantConsentDialog(
    channel: AssistantConsent.Channel,
    waiting: String?,
    onAllow: () -> Unit,
    onDismiss: () -> Unit,
    /** Optional photo, shown as a thumbnail below the text */
    picture: File? = null
) {
    // The dismiss request and the dismiss button both call onDismiss, so the caller cannot tell a
    // dismissed dialog from an explicit refusal.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onAllow) { Text(stringResource(R.string.assistant_consent_allow)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.assistant_consent_dismiss)) } },
        title = { Text(channel.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(channel.words)
                // A null or blank message adds no child, so spacedBy inserts no empty 10 dp gap.
                if (!waiting.isNullOrBlank()) Text(waiting)
                // The photo is drawn at a fixed 160 dp, after the text.
                if (picture != null) LocalThumb(picture, 160.dp, whole = false) { }
            }
        }
    )
}
