package com.zenmerex.app.ui.people

import com.zenmerex.app.AppPrefs
import java.io.File

/** Фабрика хранилища исходящей очереди «Люди» на основе [AppPrefs] + файлов голоса в [dir]. */
fun peopleKeep(prefs: AppPrefs, account: String, dir: File): PeopleOutbox.Keep = object : PeopleOutbox.Keep {
    override fun load(): String? = prefs.peopleOutbox(account)
    override fun save(json: String?) = prefs.setPeopleOutbox(account, json)
    // Voice files live in a per-account folder, so equal localIds in different accounts do not
    // clash.
    override fun voice(localId: String): File = File(File(dir, account), "$localId.voice")
}
