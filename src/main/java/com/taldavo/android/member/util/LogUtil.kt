/*
 * Thin wrappers over android.util.Log at debug, info and error levels.
 */
package com.taldavo.android.member.util

import android.util.Log

object LogUtil {
    fun d(tag: String, message: String) { Log.d(tag, message) }
    fun i(tag: String, message: String) { Log.i(tag, message) }
    fun e(tag: String, message: String) { Log.e(tag, message) }
}
