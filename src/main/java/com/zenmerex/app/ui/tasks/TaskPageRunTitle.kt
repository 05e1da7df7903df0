package com.zenmerex.app.ui.tasks

/** Titles a run by its id through [people]. */
internal fun runTitleOf(people: TaskPeople): (String) -> String? = people::runTitle
