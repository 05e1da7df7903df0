package com.zenmerex.app.core.media

/** Thrown when a media file is still being changed while it is read. */
class MediaSourceChangedException : IllegalStateException("Файл ещё меняется")
