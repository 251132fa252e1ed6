/*
 * Lets a caller follow one firmware update: DfuOtaUpdater passes on each adapter state, process
 * state, progress value and error, together with its Context.
 */
package com.bellelor.supercats.utils

import android.content.Context

/**
 * Events of one firmware update, as DfuOtaUpdater hands them on.
 */
interface DfuOtaUpdateCallback {
    fun onStateChanged(context: Context, state: Int)
    fun onProcessStateChanged(context: Context, state: Int)

    /**
     * progressInfo is the percentage of the image sent.
     */
    fun onProgressChanged(context: Context, progressInfo: Int)
    fun onError(context: Context, type: Int, code: Int)
}
