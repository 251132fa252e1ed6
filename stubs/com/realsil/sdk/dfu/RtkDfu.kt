// Stand-in for the Realtek BLE/DFU SDK (com.realsil.sdk.dfu), which no registry here serves:
// only the members that the app calls.
package com.realsil.sdk.dfu

import android.content.Context

object RtkDfu {
    var debugEnabled = false
        private set

    fun initialize(context: Context, debugEnabled: Boolean) {
        this.debugEnabled = debugEnabled
    }
}
