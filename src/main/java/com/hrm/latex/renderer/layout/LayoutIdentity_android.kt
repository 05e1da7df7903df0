package com.hrm.latex.renderer.layout

/**
 * Uses the JVM identity hash, ignoring any hashCode override on the value.
 */
internal fun layoutIdentityHashCode(value: Any): Int = System.identityHashCode(value)
