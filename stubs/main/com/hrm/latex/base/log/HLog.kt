// Stand-in for the LaTeX library's logger (not served here): writes to android.util.Log.
package com.hrm.latex.base.log

import android.util.Log

object HLog {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun e(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
    }
}
