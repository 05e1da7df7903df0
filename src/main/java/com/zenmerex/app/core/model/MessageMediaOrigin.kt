package com.zenmerex.app.core.model

import com.zenmerex.app.core.people.PeopleFiles

/** Где лежат байты медиа: remote-вложение либо sealed-файл. */
sealed interface MessageMediaOrigin {
    /**
     * Sealed, so a `when` over origins must handle both Remote and Sealed.
     */
    data class Remote(val attachment: AttachmentRef) : MessageMediaOrigin
    data class Sealed(val file: PeopleFiles.Ref) : MessageMediaOrigin
}
