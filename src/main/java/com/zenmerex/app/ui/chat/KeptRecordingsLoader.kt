package com.zenmerex.app.ui.chat

/**
 * Reads both lists of kept recordings from the dictator.
 */
internal suspend fun loadKeptRecordings(dictator: Dictator): KeptRecordings =
    KeptRecordings(
        dictator.keptRecordings(false),
        dictator.keptRecordings(true),
    )
