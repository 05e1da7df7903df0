package com.zenmerex.app.core.update

/** Решение, предлагать ли обновление. */
object UpdateOffer {

    /**
     * [entry] — найденная версия; [putOff] — версия, которую владелец отложил.
     * Предлагается, только если [entry] новее [installed] и отложенной была не эта
     * версия, ИЛИ человек спросил сам.
     */
    fun due(entry: UpdateChannel.Entry?, installed: String, putOff: String?, asked: Boolean = false): UpdateChannel.Entry? {
        // Asking overrides the postponed version but never the newer check; a null putOff offers
        // any newer entry.
        return if (entry != null && UpdateChannel.newer(entry.version, installed) &&
            (asked || putOff != entry.version)) entry else null
    }
}
