/*
 * Link states: AckCall.run waits for Connected or AuthFailed and treats leaving Connected as a
 * cut-off.
 */
package com.zenmerex.app.core.net

enum class ConnState { Disconnected, Connecting, Connected, AuthFailed }
