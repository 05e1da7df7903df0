/*
 * Checks AndroidPrefStore over a real SharedPreferences file under Robolectric: values written and
 * committed through one store read back through another, and removed or missing keys give the
 * caller's default.
 */
package com.zenmerex.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidPrefStoreTest {
    /**
     * Every call opens the same named preferences file, so a new store sees what an earlier one
     * wrote.
     */
    private fun store() = AndroidPrefStore(
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs-test", Context.MODE_PRIVATE),
    )

    @Test
    fun committedValuesReadBackAndRemovedKeysGiveTheirDefault() {
        val written: PrefStore = store()
        assertTrue(
            written.edit().putString("theme", "Dark").putBoolean("lock", true).putInt("scale", 3)
                .putFloat("speed", 1.5f).putStringSet("tabs", setOf("a", "b")).commit(),
        )
        val read: PrefStore = store()
        assertEquals("Dark", read.getString("theme", "System"))
        assertEquals(true, read.getBoolean("lock", false))
        assertEquals(3, read.getInt("scale", 0))
        assertEquals(1.5f, read.getFloat("speed", 1f))
        assertEquals(setOf("a", "b"), read.getStringSet("tabs", null))

        // Although apply is asynchronous, a store opened right after already sees the removal,
        // because getSharedPreferences hands back the same in-memory instance.
        read.edit().remove("theme").apply()
        assertEquals("System", store().getString("theme", "System"))
        assertNull(store().getString("missing", null))
    }
}
