/*
 * Adds helpers on Android types for leaving the app, looking up strings by name, converting dp to
 * pixels, unpairing a Bluetooth device and splitting a BLE advertising record into fields.
 */
package com.bellelor.supercats

import android.app.ActivityManager
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.res.Resources
import androidx.core.app.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber
import kotlin.system.exitProcess

private var exitFlag = false

fun ComponentActivity.smoothExit() {
    Timber.d("[smoothExit]")
    moveTaskToBack(true)
    // Waits 300 ms after sending the task back, then finishes every tracked activity and ends the
    // process.
    lifecycleScope.launch {
        delay(300L)
        app.finishActivities()
        exitProcess(0)
    }
}

fun Context.activityManager() = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

fun BluetoothDevice.removeBond() {
    // removeBond is hidden API, so it is called through reflection
    try {
        javaClass.getMethod("removeBond").invoke(this)
    } catch (e: Exception) {
        Timber.e(e)
    }
}

inline fun Resources.findString(name: String, packageName: String?): String? = try {
    // getIdentifier yields 0 for an unknown name, and getString then throws NotFoundException,
    // which becomes null.
    getString(getIdentifier(name, "string", packageName))
} catch (e: Resources.NotFoundException) {
    null
}

inline fun Resources.findString(
    name: String,
    packageName: String?,
    vararg formatArgs: Any?
): String? = try {
    getString(
        getIdentifier(name, "string", packageName),
        *formatArgs
    )
} catch (e: Resources.NotFoundException) {
    null
}
/**
 * dp -> px
 */
fun Context.dp2px(dpValue: Float): Int {
    val scale = resources.displayMetrics.density
    // Truncates toward zero, so 10 dp at density 2.75 gives 27 px.
    return (dpValue * scale).toInt()
}
/**
 * Parse Scan Record
 */
fun ByteArray.parseScanRecord(): Map<Int,ByteArray> {
    val map = mutableMapOf<Int,ByteArray>()
    var i = 0
    var length: Int
    var fieldType: Int
    while (i < this.size) {
        length = this[i++].toInt() and 0xFF
        // The length byte counts the type byte plus the data; a zero length, or one running past
        // the end, stops parsing.
        if (length == 0 || i + length > this.size) {
            break
        }
        fieldType = this[i++].toInt() and 0xFF
        // Data excludes the type byte, so 02 01 06 maps type 1 to the single byte 06; a repeated
        // type overwrites the earlier entry.
        map[fieldType] = this.copyOfRange(i, i + length - 1)
        i += length - 1
    }
    return map
}
