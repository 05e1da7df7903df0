/*
 * Carries a nullable people list, failure text, own assistant picks and a faces map.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

class GroupFriends(
    val people: List<People.Person>?, val failed: String?,
    val own: List<OwnPick>, val faces: Map<String, String>,
)
