package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

/**
 * What an open naming dialog names.
 */
internal sealed interface Naming {
    /**
     * Only this case's item may be null.
     */
    class NewFolder(val moving: PlanItem?) : Naming
    class Rename(val folder: PlanItem) : Naming
    class File(val file: PlanItem) : Naming
}
