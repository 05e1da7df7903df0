/*
 * Lists the kinds a file can be sorted into.
 */
package com.zenmerex.app.core.model

enum class FileKind { Image, Video, Pdf, Markdown, Text, Other }
