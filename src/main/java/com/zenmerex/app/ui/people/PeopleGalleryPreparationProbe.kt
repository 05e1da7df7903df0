/*
 * Holds two callbacks: a suspending one before building, one on finish.
 */
package com.zenmerex.app.ui.people

class PeopleGalleryPreparationProbe(
    val beforeBuild: suspend () -> Unit,
    val finished: () -> Unit,
)
