/*
 * Holds a value with a title and an optional subtitle and short text.
 */
package com.zenmerex.app.ui.common

class Option<T>(val value: T, val title: String, val subtitle: String? = null, val short: String? = null)
