package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

import java.util.Comparator
import java.util.Locale

/** People ordered by name: case-insensitive, lowercased with [Locale.ROOT]. */
internal val NAME_ORDER: Comparator<People.Person> =
    compareBy { it.name.lowercase(Locale.ROOT) }
