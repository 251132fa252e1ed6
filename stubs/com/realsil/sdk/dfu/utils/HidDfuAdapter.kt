// Stand-in for the Realtek BLE/DFU SDK (com.realsil.sdk.dfu.utils), which no registry here serves:
// only the members that the app calls, doing their work over Android's Bluetooth LE API.
//
// The device's image list, as read from the first readable characteristic of the OTA service: one
// record per image, back to back: bitNumber (1 byte), indication (1), imageFeature (1), name length
// n (1), name (n bytes, ASCII), imageVersion (4, big-endian), sectionSize (4, big-endian).
// An image goes to the first writable characteristic of that service, CHUNK_SIZE bytes a write,
// each write after the previous one was acknowledged.
package com.realsil.sdk.dfu.utils

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.ImageVersionInfo
import com.realsil.sdk.dfu.model.OtaDeviceInfo
import com.realsil.sdk.dfu.model.Throughput
import java.nio.ByteBuffer

class HidDfuAdapter private constructor(private val context: Context) : DfuAdapter() {
    var otaDeviceInfo: OtaDeviceInfo? = null
        private set
    private var params: ConnectParams? = null
    private var gatt: BluetoothGatt? = null
    private var connected = false
    private var retries = 0
    private var image = ByteArray(0)
    private var sent = 0
    private var startTime = 0L

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                connected = true
                if (!gatt.discoverServices()) ready(null)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close()
                this@HidDfuAdapter.gatt = null
                when {
                    connected -> {
                        connected = false
                        dfuAdapterCallback?.onStateChanged(STATE_DISCONNECTED)
                    }
                    retries < (params?.reconnectTimes ?: 0) && connectGatt() -> retries++
                    else -> dfuAdapterCallback?.onStateChanged(STATE_CONNECT_FAILED)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val list = characteristic(BluetoothGattCharacteristic.PROPERTY_READ)
            if (list == null || !gatt.readCharacteristic(list)) ready(null)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            ready(if (status == BluetoothGatt.GATT_SUCCESS) parseImages(value) else null)
        }

        @Deprecated("Before Android 13")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) = onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (status != BluetoothGatt.GATT_SUCCESS) return fail(status)
            sent = minOf(sent + CHUNK_SIZE, image.size)
            dfuAdapterCallback?.onProgressChanged(DfuProgressInfo(sent, image.size))
            if (sent < image.size) {
                writeNext(characteristic)
            } else {
                val throughput = Throughput(sent, SystemClock.elapsedRealtime() - startTime)
                dfuAdapterCallback?.onProcessStateChanged(PROCESS_STATE_IMAGE_SENT, throughput)
            }
        }
    }

    /** False when the connection cannot start: Bluetooth off or no GATT client. */
    fun connectDevice(params: ConnectParams): Boolean {
        this.params = params
        connected = false
        retries = 0
        return connectGatt()
    }

    private fun connectGatt(): Boolean {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (adapter == null || !adapter.isEnabled) return false
        val address = params?.address ?: return false
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback)
        return gatt != null
    }

    /** Disconnects; the GATT client is closed once the link is down, or at once if never up. */
    fun disconnect() {
        val gatt = gatt ?: return
        if (connected) {
            gatt.disconnect()
        } else {
            gatt.close()
            this.gatt = null
        }
    }

    /** Sends the image to the ready device; false when it has no writable OTA characteristic. */
    fun sendImage(image: ByteArray): Boolean {
        val target = characteristic(
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        ) ?: return false
        this.image = image
        sent = 0
        startTime = SystemClock.elapsedRealtime()
        writeNext(target)
        return true
    }

    /** Drops the callback, so that the next user initializes its own, and disconnects. */
    fun close() {
        dfuAdapterCallback = null
        disconnect()
    }

    private fun characteristic(property: Int): BluetoothGattCharacteristic? =
        params?.let { gatt?.getService(it.otaServiceUuid) }?.characteristics?.firstOrNull {
            it.properties and property != 0
        }

    private fun writeNext(characteristic: BluetoothGattCharacteristic) {
        val gatt = gatt ?: return
        val chunk = image.copyOfRange(sent, minOf(sent + CHUNK_SIZE, image.size))
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, chunk, characteristic.writeType)
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = chunk
            @Suppress("DEPRECATION")
            if (gatt.writeCharacteristic(characteristic)) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE
        }
        if (result != BluetoothGatt.GATT_SUCCESS) fail(result)
    }

    private fun fail(code: Int) {
        dfuAdapterCallback?.onError(ERROR_TYPE_GATT, code)
    }

    private fun ready(info: OtaDeviceInfo?) {
        otaDeviceInfo = info
        dfuAdapterCallback?.onStateChanged(STATE_READY)
    }

    private fun parseImages(value: ByteArray): OtaDeviceInfo {
        val buffer = ByteBuffer.wrap(value)
        val images = mutableListOf<ImageVersionInfo>()
        while (buffer.remaining() >= 4) {
            val bitNumber = buffer.get().toInt() and 0xFF
            val indication = buffer.get().toInt() and 0xFF
            val feature = buffer.get().toInt() and 0xFF
            val name = ByteArray(buffer.get().toInt() and 0xFF)
            if (buffer.remaining() < name.size + 8) break
            buffer.get(name)
            images.add(ImageVersionInfo(bitNumber, indication, String(name, Charsets.US_ASCII), feature, buffer.int, buffer.int))
        }
        return OtaDeviceInfo(images)
    }

    companion object {
        const val STATE_READY = 527
        const val STATE_DISCONNECTED = 4097
        const val STATE_CONNECT_FAILED = 4098
        const val PROCESS_STATE_IMAGE_SENT = 258
        const val ERROR_TYPE_GATT = 1
        private const val CHUNK_SIZE = 20

        private var instance: HidDfuAdapter? = null

        /** One adapter per process, that is per application context. */
        fun getInstance(context: Context): HidDfuAdapter =
            instance?.takeIf { it.context == context.applicationContext }
                ?: HidDfuAdapter(context.applicationContext).also { instance = it }
    }
}
