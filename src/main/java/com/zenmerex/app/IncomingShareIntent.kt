package com.zenmerex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat
import com.zenmerex.app.ui.chat.UriSource
import com.zenmerex.app.ui.shell.IncomingShare
import com.zenmerex.app.ui.shell.ShellInbox
import java.util.UUID

/**
 * Reads an ACTION_SEND / ACTION_SEND_MULTIPLE intent into a share offered on [inbox]. The share id
 * is kept in the intent's "incomingShareId" extra, so a recreated activity offers the same share.
 * Null for any other intent, or when nothing was shared.
 */
fun incomingShareFromIntent(context: Context, intent: Intent, inbox: ShellInbox): IncomingShare? {
    val uris = when (intent.action) {
        Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        Intent.ACTION_SEND_MULTIPLE ->
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        else -> return null
    }
    val text = listOfNotNull(
        intent.getStringExtra(Intent.EXTRA_SUBJECT),
        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString(),
    ).filter { it.isNotBlank() }.joinToString("\n")
    val id = intent.getStringExtra("incomingShareId")
        ?: UUID.randomUUID().toString().also { intent.putExtra("incomingShareId", it) }
    return inbox.offerShare(id, text, uris.map { UriSource(context.applicationContext, it) })
}
