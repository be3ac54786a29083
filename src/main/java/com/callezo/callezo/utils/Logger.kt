/*
 * Passes debug messages straight to Android's Log under the caller's tag.
 */
package com.callezo.callezo.utils

import android.util.Log

object Logger {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
