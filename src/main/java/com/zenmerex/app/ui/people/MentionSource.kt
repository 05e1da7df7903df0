/*
 * Holds members, the nullable own id and a string-to-string names map.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.People

class MentionSource(val members: List<People.Member>, val myId: String?, val names: Map<String, String>)
