/*
 * Checks the pure decision helpers of `Onboarding`: when the pages show, which home setup starts
 * from, and that setup is not due while its flow is open.
 */
package com.zenmerex.app.ui.onboarding

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** When the first start shows the onboarding pages, and where setup starts from. */
class OnboardingTest {
    @Test
    fun pagesOnlyOnAFreshInstallAndSetupHomeFallsBackToOurServer() {
        assertTrue(Onboarding.firstRun(done = false, hasAccount = false))
        assertFalse(Onboarding.firstRun(done = false, hasAccount = true))
        assertFalse(Onboarding.firstRun(done = true, hasAccount = false))
        // Without an existing contour, asking for this computer falls back to our server. With one
        // it is kept, while any other value still falls back.
        assertEquals(Onboarding.HOME_OUR_SERVER, Onboarding.homeForSetup(Onboarding.HOME_THIS_COMPUTER))
        assertEquals(Onboarding.HOME_THIS_COMPUTER, Onboarding.homeForSetup(Onboarding.HOME_THIS_COMPUTER, existingContour = true))
        assertEquals(Onboarding.HOME_OUR_SERVER, Onboarding.homeForSetup("anything", existingContour = true))
        assertFalse(Onboarding.setupDue(pending = true, ready = true, flowOpen = true))
    }
}
