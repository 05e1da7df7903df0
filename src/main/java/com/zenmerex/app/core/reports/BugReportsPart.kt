package com.zenmerex.app.core.reports

/** A text [BugReports.Artifact] collected on this device, as an upload part read from its UTF-8 bytes. */
fun BugReports.part(artifact: BugReports.Artifact): BugReports.Part {
    val bytes = artifact.content.toByteArray(Charsets.UTF_8)
    return BugReports.Part(
        artifact.filename, artifact.sourceKind, artifact.contentType, bytes.size.toLong(), BugReports.Kind.Text,
    ) { bytes.inputStream() }
}
