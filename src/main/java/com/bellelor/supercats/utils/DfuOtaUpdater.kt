/*
 * Runs one firmware update through the SDK's HidDfuAdapter. start first registers a callback with
 * the adapter, then asks it to connect using a fixed OTA service UUID and three reconnect tries.
 * From then on the adapter drives the update through that callback. The callback passes every
 * event to the caller's DfuOtaUpdateCallback. It reads and sends the asset image when the state
 * becomes 527. It closes the adapter on states 4097 and 4098, on process state 258 and on any
 * error. A connect that cannot start is reported to the caller as state 4098 before the adapter is
 * closed.
 */
package com.bellelor.supercats.utils

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.Throughput
import com.realsil.sdk.dfu.utils.ConnectParams
import com.realsil.sdk.dfu.utils.DfuAdapter
import com.realsil.sdk.dfu.utils.HidDfuAdapter
import java.util.UUID
import timber.log.Timber

/**
 * Sends the firmware image named imageName from the assets to the device over the SDK's
 * HidDfuAdapter. The adapter is released when the update ends, so BleService can take it again.
 */
class DfuOtaUpdater(
    private val context: Context,
    private val device: BluetoothDevice,
    private val imageName: String
) {
    private val dfuAdapter = HidDfuAdapter.getInstance(context)

    /**
     * Takes the callback and starts the update: connect, and send the image once the device is
     * ready (state 527).
     */
    fun start(callback: DfuOtaUpdateCallback) {
        dfuAdapter.initialize(object : DfuAdapter.DfuHelperCallback() {
            override fun onStateChanged(state: Int) {
                Timber.d("[${javaClass.simpleName}][onStateChanged] state: $state")
                callback.onStateChanged(context, state)
                when (state) {
                    527 -> {
                        // The whole image is read into memory from the assets on each 527 state; a
                        // missing asset throws an IOException out of this callback.
                        val image = context.assets.open(imageName).use { it.readBytes() }
                        // A refused send goes through this callback's own onError with type and
                        // code 0, so the adapter is closed and the caller is told in the same way
                        // as for an SDK error.
                        if (!dfuAdapter.sendImage(image)) onError(0, 0)
                    }
                    4097, 4098 -> dfuAdapter.close()
                }
            }

            override fun onProcessStateChanged(state: Int, throughput: Throughput) {
                Timber.d("[${javaClass.simpleName}][onProcessStateChanged] state: $state")
                callback.onProcessStateChanged(context, state)
                if (state == 258) dfuAdapter.close()
            }

            override fun onProgressChanged(dfuProgressInfo: DfuProgressInfo) {
                callback.onProgressChanged(context, dfuProgressInfo.progress)
            }

            override fun onError(type: Int, code: Int) {
                Timber.d("[${javaClass.simpleName}][onError] Type: $type, Code: $code")
                dfuAdapter.close()
                callback.onError(context, type, code)
            }
        })
        val connectParams = ConnectParams.Builder()
            .address(device.address)
            .hid(true)
            .reconnectTimes(3)
            .localName(device.name)
            .otaServiceUuid(UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212"))
            .build()
        if (!dfuAdapter.connectDevice(connectParams)) {
            callback.onStateChanged(context, 4098)
            dfuAdapter.close()
        }
    }
}
