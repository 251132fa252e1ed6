// Stand-in for the Realtek BLE/DFU SDK (com.realsil.sdk.core), which no registry here serves:
// only the members that the app calls.
package com.realsil.sdk.core

import android.content.Context

object RtkCore {
    var configure: RtkConfigure? = null
        private set

    fun initialize(context: Context, configure: RtkConfigure) {
        this.configure = configure
    }
}

class RtkConfigure private constructor(
    val debugEnabled: Boolean,
    val printLog: Boolean,
    val logTag: String,
    val globalLogLevel: Int
) {
    class Builder {
        private var debugEnabled = false
        private var printLog = false
        private var logTag = ""
        private var globalLogLevel = 0

        fun debugEnabled(enabled: Boolean) = apply { debugEnabled = enabled }
        fun printLog(print: Boolean) = apply { printLog = print }
        fun logTag(tag: String) = apply { logTag = tag }
        fun globalLogLevel(level: Int) = apply { globalLogLevel = level }
        fun build() = RtkConfigure(debugEnabled, printLog, logTag, globalLogLevel)
    }
}
