/*
 * A closed set of destinations in which only Place carries data: a nullable id and an optional
 * issue.
 */
package com.zenmerex.app.ui.assistants

sealed interface RightsDestination {
    data object Home : RightsDestination
    data class Place(val id: String?, val issue: RightsIssue? = null) : RightsDestination
    data object Attention : RightsDestination
    data object Questions : RightsDestination
    data object Cage : RightsDestination
}
