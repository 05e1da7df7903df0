/*
 * A private enum of four constants, usable only within this file.
 */
package com.zenmerex.app.ui.games.tables

private enum class EmptyKind { Call, Picked, Link, Free }
