// Stand-in for the Realtek BLE/DFU SDK (com.realsil.sdk.core.bluetooth.scanner), which no registry
// here serves: only the members that the app calls, scanning with Android's BluetoothLeScanner.
package com.realsil.sdk.core.bluetooth.scanner

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper

class ScannerParams(val scanMechanism: Int) {
    var nameNullable = true
        private set
    var scanPeriod = 0L
        private set

    fun setNameNullable(nameNullable: Boolean) {
        this.nameNullable = nameNullable
    }

    fun setScanPeriod(scanPeriod: Long) {
        this.scanPeriod = scanPeriod
    }
}

/** The advertised bytes of a scan result. */
class SpecScanRecord(val bytes: ByteArray)

class ExtendedBluetoothDevice(val device: BluetoothDevice, val specScanRecord: SpecScanRecord)

open class ScannerCallback {
    open fun onNewDevice(device: ExtendedBluetoothDevice) {}
}

/** Runs one LE scan at a time, which stops by itself after the scan period. */
class LeScannerPresenter(
    private val context: Context,
    private val params: ScannerParams,
    private val callback: ScannerCallback
) {
    private val handler = Handler(Looper.getMainLooper())
    private val stopRunnable = Runnable { stopScan() }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (result.device.name == null && !params.nameNullable) return
            val record = SpecScanRecord(result.scanRecord?.bytes ?: ByteArray(0))
            callback.onNewDevice(ExtendedBluetoothDevice(result.device, record))
        }
    }

    private fun scanner() =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.bluetoothLeScanner

    fun startScan(): Boolean {
        val scanner = scanner() ?: return false
        scanner.startScan(scanCallback)
        if (params.scanPeriod > 0) handler.postDelayed(stopRunnable, params.scanPeriod)
        return true
    }

    fun stopScan() {
        handler.removeCallbacks(stopRunnable)
        scanner()?.stopScan(scanCallback)
    }
}
