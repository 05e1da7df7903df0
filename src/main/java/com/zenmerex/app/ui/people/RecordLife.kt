package com.zenmerex.app.ui.people

/** Flags shared by the effects of a single person screen. */
class RecordLife {
    /** False once the record is gone. */
    var alive = true

    /**
     * Plain fields, not Compose state: changes trigger no recomposition.
     */
    var asking = false

    var recorded = false
}
