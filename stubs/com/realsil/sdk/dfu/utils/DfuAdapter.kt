// Stand-in for the Realtek BLE/DFU SDK (com.realsil.sdk.dfu.utils), which no registry here serves:
// only the members that the app calls.
package com.realsil.sdk.dfu.utils

import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.Throughput

abstract class DfuAdapter {
    /** Receives the adapter's events; null until initialize and after close. */
    var dfuAdapterCallback: DfuHelperCallback? = null
        protected set

    fun initialize(callback: DfuHelperCallback) {
        dfuAdapterCallback = callback
    }

    open class DfuHelperCallback {
        open fun onStateChanged(state: Int) {}
        open fun onProcessStateChanged(state: Int, throughput: Throughput) {}
        open fun onProgressChanged(dfuProgressInfo: DfuProgressInfo) {}
        open fun onError(type: Int, code: Int) {}
    }
}
