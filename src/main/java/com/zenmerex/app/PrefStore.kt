package com.zenmerex.app

/**
 * Key-value preferences as AppPrefs reads and writes them; AndroidPrefStore backs it with
 * SharedPreferences. A read of a missing key gives its def.
 */
interface PrefStore {
    fun getString(key: String, def: String?): String?
    fun getBoolean(key: String, def: Boolean): Boolean
    fun getFloat(key: String, def: Float): Float
    fun getInt(key: String, def: Int): Int
    fun getStringSet(key: String, def: Set<String>?): Set<String>?
    fun edit(): Editor

    /** Buffers puts until apply() (in the background) or commit() (now, returning success). */
    interface Editor {
        fun putString(key: String, value: String?): Editor
        fun putBoolean(key: String, value: Boolean): Editor
        fun putFloat(key: String, value: Float): Editor
        fun putInt(key: String, value: Int): Editor
        fun putStringSet(key: String, value: Set<String>?): Editor
        fun remove(key: String): Editor
        fun apply()
        fun commit(): Boolean
    }
}
