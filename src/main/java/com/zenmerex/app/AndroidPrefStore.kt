/*
 * Adapts Android SharedPreferences to PrefStore: getters forward with the caller's default, and
 * edit() wraps one SharedPreferences.Editor whose changes stay pending until apply() or commit().
 */
package com.zenmerex.app

import android.content.SharedPreferences

class AndroidPrefStore(private val sp: SharedPreferences) : PrefStore {
    override fun getString(key: String, def: String?) = sp.getString(key, def)
    override fun getBoolean(key: String, def: Boolean) = sp.getBoolean(key, def)
    override fun getFloat(key: String, def: Float) = sp.getFloat(key, def)
    override fun getInt(key: String, def: Int) = sp.getInt(key, def)
    override fun getStringSet(key: String, def: Set<String>?) = sp.getStringSet(key, def)
    override fun edit(): PrefStore.Editor = object : PrefStore.Editor {
        // Created once per edit() call, so separate edits never share pending changes.
        private val e = sp.edit()
        // The scope function apply returns this Editor, so puts chain.
        override fun putString(key: String, value: String?) = apply { e.putString(key, value) }
        override fun putBoolean(key: String, value: Boolean) = apply { e.putBoolean(key, value) }
        override fun putFloat(key: String, value: Float) = apply { e.putFloat(key, value) }
        override fun putInt(key: String, value: Int) = apply { e.putInt(key, value) }
        override fun putStringSet(key: String, value: Set<String>?) = apply { e.putStringSet(key, value) }
        override fun remove(key: String) = apply { e.remove(key) }
        override fun apply() { e.apply() }
        // commit() writes synchronously and reports success; apply() writes in the background.
        override fun commit() = e.commit()
    }
}
