package com.zenmerex.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.zenmerex.shared.R as SharedR

/** The first commit's R classes carry fixed ids: aapt must give each resource the same one (res/values/public.xml). */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun firstCommitIdsNameTheirResources() {
        val res = ApplicationProvider.getApplicationContext<Application>().resources
        val ids = listOf(SharedR.bool::class.java, SharedR.color::class.java, SharedR.drawable::class.java,
            SharedR.font::class.java, SharedR.mipmap::class.java, SharedR.string::class.java,
            SharedR.style::class.java, SharedR.xml::class.java, dev.chrisbanes.haze.blur.R.drawable::class.java)
        for (type in ids) for (field in type.declaredFields) {
            val id = field.getInt(null)
            val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
            assertEquals(name, res.getResourceEntryName(id))
        }
        assertEquals("ZenmeRex", res.getString(SharedR.string.app_name))
    }
}
