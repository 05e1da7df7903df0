/*
 * Re-uploads an existing people file into a chat message, or resumes an earlier upload of it. The
 * upload is keyed by a path and an identity derived from the source blob and its sha256. The
 * returned reference has no thumbnail and goes through `placed(ref)`, whether it was resumed or
 * freshly uploaded.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun forwardFileUpload(
    client: HappierClient,
    machine: String,
    chat: String,
    message: String,
    ref: PeopleFiles.Ref,
    progress: (Long, Long) -> Unit,
): PeopleFiles.Ref {
    if (client.isPreview) return ref
    val path = "$chat/$message/forward:${ref.blob}"
    // Including sha256 means a blob whose content differs gets a new identity, so the earlier
    // upload is not resumed.
    val identity = "forward:${ref.blob}:${ref.sha256}"
    val resumed = client.resumePeopleFile(chat, message, path, identity, progress)
    if (resumed != null) return resumed.copy(thumbnail = null).placed(ref)
    val tmp = withContext(Dispatchers.IO) { sealedTmp() }
    // The temporary copy is removed whether the upload succeeds or fails.
    try {
        // The file is fetched from the machine into the temp file first, then uploaded under the
        // same path and identity used for resuming.
        client.peopleFileTo(machine, ref, tmp)
        val uploaded = client.putPeopleFile(chat, tmp, message, path, identity, progress = progress)
        return uploaded.copy(thumbnail = null).placed(ref)
    } finally {
        tmp.delete()
    }
}
