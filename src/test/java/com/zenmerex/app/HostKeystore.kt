package com.zenmerex.app

import com.zenmerex.stubs.keystore.DeviceKeystore
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/** Every Robolectric run starts the manifest's ZenmeRexApp, whose container opens the device keystore:
 *  the host's stand-in for it is installed before the app is created. */
class HostKeystore : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = DeviceKeystore.install()
}
