package com.zenmerex.app.core.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.zenmerex.app.core.AppLog

/**
 * Следит за дефолтной сетью и сообщает, когда она становится usable (validated).
 *
 * [onUsable] вызывается, когда validated становится другой `Network` или первой после [start]; аргумент -
 * результат [NetworkChangeTracker.isChange]. Новые capabilities той же сети
 * ничего не вызывают.
 */
class NetworkMonitor(
    context: Context,
    private val onUsable: (changed: Boolean) -> Unit,
) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val tracker = NetworkChangeTracker()
    private var validatedNetwork: Network? = null
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            val usable = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            synchronized(this@NetworkMonitor) {
                if (!usable) {
                    if (validatedNetwork == network) validatedNetwork = null
                    return
                }
                if (validatedNetwork == network) return
                validatedNetwork = network
            }
            AppLog.i(TAG, "network usable")
            onUsable(tracker.isChange())
        }

        override fun onLost(network: Network) {
            synchronized(this@NetworkMonitor) {
                if (validatedNetwork == network) validatedNetwork = null
            }
            AppLog.i(TAG, "network lost")
        }
    }

    /**
     * Идемпотентен: повторный start не регистрирует callback второй раз.
     * Ошибка регистрации только логируется, мониторинг тогда просто не работает.
     */
    fun start() {
        if (registered || connectivity == null) return
        tracker.reset()
        synchronized(this) { validatedNetwork = null }
        runCatching {
            connectivity?.registerDefaultNetworkCallback(callback)
            registered = true
        }.onFailure { error ->
            AppLog.w(TAG, "network callback not registered", error)
        }
    }

    fun stop() {
        if (!registered) return
        runCatching { connectivity?.unregisterNetworkCallback(callback) }
        registered = false
    }

    private companion object {
        const val TAG = "NetworkMonitor"
    }
}
