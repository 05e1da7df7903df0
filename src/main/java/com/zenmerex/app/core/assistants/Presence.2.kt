package com.zenmerex.app.core.assistants

/** Где встаёт помощник при данном виде и опоре [stand]. */
fun PresencePoint.standing(
    layout: PresenceLayout,
    way: PillWay,
    stand: PresenceStand = PresenceStand.Left,
): PresencePoint = when {
    // «В рамке» всегда в углу.
    layout == PresenceLayout.Comm || stand == PresenceStand.Corner -> corner()
    // Only a pill set to the automatic way that already lies in a side strip snaps flush to the
    // edge; any other point stays as it is.
    layout == PresenceLayout.Pill && way == PillWay.Auto && atSide -> pressed()
    else -> this
}
