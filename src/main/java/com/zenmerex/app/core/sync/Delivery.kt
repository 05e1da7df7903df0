/*
 * Pairs each delivery choice with a requested action string and an intent string.
 */
package com.zenmerex.app.core.sync

/** The user's delivery choice. */
enum class Delivery(val requestedAction: String, val intent: String) {
    Send("send_now", "default"),
    Steer("steer_if_active", "explicit_immediate"),
    /**
     * Same requested action as Send; only the intent differs.
     */
    Interrupt("send_now", "interrupt"),
    Queue("enqueue", "explicit_pending"),
}
