package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.people.PeopleSearch
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import kotlinx.serialization.json.JsonElement

/**
 * [PeopleSearch.Store] over a directory of encrypted JSON values, one file per key. Values are
 * sealed through [AccountScoped] with the client's machine key. Leftover `.tmp` files are not
 * listed as keys, and a file that fails to open just reads back `null`.
 */
class FilePeopleStore(private val dir: File, private val client: HappierClient) : PeopleSearch.Store {
    /**
     * A missing or unreadable directory makes listFiles return null, so keys() is then empty.
     */
    override fun keys(): List<String> = dir.listFiles()?.map { it.name }?.filter { !it.endsWith(".tmp") } ?: emptyList()
    override fun read(key: String): JsonElement? = File(dir, key).takeIf { it.exists() }?.let {
        // A missing file and any open failure both read back null; the 81 here must match the one
        // used in write.
        runCatching { AccountScoped.open(it.readText(), client.creds.machineKey, 81) }.getOrNull()
    }
    override fun write(key: String, value: JsonElement) {
        dir.mkdirs()
        writeReplacing(File(dir, key), AccountScoped.seal(value, client.creds.machineKey, 81))
    }
    override fun delete(key: String) { File(dir, key).delete() }
}
