/*
 * Tells which kind of identifier a MessageRef's id string holds.
 */
package com.zenmerex.app.core.contracts

enum class MessageIdKind { Local, Relay, ContentBlock }
