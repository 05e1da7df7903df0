/*
 * Casts both arguments to PeopleKeys.RosterMember, so any other element type throws
 * ClassCastException.
 */
package com.zenmerex.app.core.people

/** Orders roster members by id. */
class RosterMemberIdComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int =
        compareValues((left as PeopleKeys.RosterMember).id, (right as PeopleKeys.RosterMember).id)
}
