/*
 * Imports each picked attachment as a saved plan item, launching one coroutine per source in the
 * given scope. Each source is first copied into the spool directory on the IO dispatcher. Small
 * markdown files become notes with a title and body; any other file is uploaded and saved as a
 * file item. The putting and put callbacks bracket the save for each name, and notice receives
 * error text.
 */
package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.people.sealIntoChat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun putFiles(client: HappierClient, scope: CoroutineScope, sources: List<AttachmentSource>,
                     spool: File, folder: String?, putting: (String?) -> Unit, put: (String?) -> Unit,
                     notice: (String) -> Unit) {
    for (src in sources) {
        scope.launch {
            val draft = try {
                withContext(Dispatchers.IO) { copyPicked(src, spool) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                src.release()
                throw e
            } catch (e: Exception) {
                src.release()
                notice(ErrorText.of(e, "Файл не открылся"))
                return@launch
            }
            // Only reached after a successful copy, so the put call in finally always pairs with
            // this one.
            putting(draft.name)
            try {
                // Markdown-файл становится заметкой с заголовком и телом,
                // любой другой файл — заметкой-файлом.
                val markdown = if (Notes.isMarkdownName(draft.name) &&
                    draft.sizeBytes <= 800_000L) {
                    val text = withContext(Dispatchers.IO) { readPickedText(draft) }
                    text.takeIf { it.length <= 200_000 }
                } else null
                val item = if (markdown != null) {
                    val (title, body) = Notes.ofMarkdownFile(draft.name, markdown)
                    PlanItem.made(PlanType.Note, title, body.takeIf { it.isNotBlank() })
                        .copy(folder = folder)
                } else {
                    val ref = sealIntoChat(client, "account-notes", draft.file, draft.name,
                        draft.mimeType, asFile = true)
                    PlanItem.made(PlanType.File, draft.name)
                        .copy(file = ref, folder = folder)
                }
                client.plans.save(item)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                notice(ErrorText.of(e, "«${draft.name}» не положился"))
            } finally {
                put(draft.name)
                src.release()
                runCatching { draft.file.delete() }
            }
        }
    }
}
