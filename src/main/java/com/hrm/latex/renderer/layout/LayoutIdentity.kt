/*
 * Hashes by object identity, returning 0 for null and delegating everything else to the platform
 * function.
 */
package com.hrm.latex.renderer.layout

internal fun identityHash(value: Any?): Int =
    if (value == null) 0 else layoutIdentityHashCode(value)
