/*
 * Logs each received intent's action under the runtime class's simple name, so a subclass that
 * calls super is logged under its own name.
 */
package com.bellelor.supercats.bluetooth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import timber.log.Timber

/**
 * Base receiver for the local Bluetooth and update broadcasts; it only logs what it received.
 */
open class BluetoothGattReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("[${javaClass.simpleName}][onReceive] ${intent.action}")
    }
}
