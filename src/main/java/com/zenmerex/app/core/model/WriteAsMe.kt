package com.zenmerex.app.core.model

// Only an explicit `allowed: true` in the session's meta enables writing
// on the user's behalf.
object WriteAsMe {
    const val META = "homeagentWriteAsMeV1"
    const val ENV = "ZENMEREX_WRITE_AS_ME"
    const val TITLE = "Писать от моего имени"
    const val SUBTITLE = "Агент пишет людям, в группы и чужим ассистентам от вашего имени." +
        " Выключено — только вам и вашим ассистентам"

    /**
     * A null session, missing meta entry or missing key ends the chain in null, giving false.
     */
    fun allowed(session: SessionInfo?): Boolean =
        session?.metadata?.get(META)?.get("allowed")?.bool == true
}
