/*
 * A bound service that owns the Realsil HID DFU adapter and LE scanner, tracks the connected
 * device, and reports Bluetooth events to a single Callback. onCreate stores the static instance,
 * registers the adapter-state receiver, creates the notification channel and initializes the SDK
 * and adapter. A client binds, gets the service through LocalBinder, sets callback, then calls
 * scan and connect. connect only records the device when the request succeeds; the connected or
 * disconnected report arrives later through dfuOtaUpdateCallback, which reads the shared
 * bluetoothDevice and fills mOtaDeviceInfo. Bluetooth turning off or unbinding clears that shared
 * state.
 */
package com.bellelor.supercats.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationManagerCompat

import com.realsil.sdk.core.RtkConfigure
import com.realsil.sdk.core.RtkCore
import com.realsil.sdk.core.bluetooth.scanner.LeScannerPresenter
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams
import com.realsil.sdk.dfu.RtkDfu
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.OtaDeviceInfo
import com.realsil.sdk.dfu.model.Throughput
import com.realsil.sdk.dfu.utils.ConnectParams
import com.realsil.sdk.dfu.utils.DfuAdapter
import com.realsil.sdk.dfu.utils.HidDfuAdapter
import com.bellelor.supercats.NotificationConst

import java.util.UUID

import timber.log.Timber

class BleService : BaseService() {

    /**
     * Obtained in initial() during onCreate; it stays null before then.
     */
    var mDfuAdapter: HidDfuAdapter? = null

    private var mScannerPresenter: LeScannerPresenter? = null

    /**
     * Filled when the adapter reports state 527 and cleared by clearProperties.
     */
    var mOtaDeviceInfo: OtaDeviceInfo? = null

    /**
     * Set only when connectDevice returns true; the state callback needs it to send
     * onDeviceConnected.
     */
    var bluetoothDevice: BluetoothDevice? = null
        private set

    /**
     * Guards scan and stopScan so the presenter is started or stopped only on a real change; only
     * those two methods write it.
     */
    var isScanning: Boolean = false
        private set

    /**
     * The one listener for events; onUnbind clears it so the service stops calling into an unbound
     * client.
     */
    var callback: Callback? = null

    /**
     * Registered with the adapter in initial() and again in connect when the adapter has no
     * callback. Only onStateChanged changes service state; the other overrides just log, and
     * onError does not call super.
     */
    private val dfuOtaUpdateCallback: DfuAdapter.DfuHelperCallback =
        object : DfuAdapter.DfuHelperCallback() {
            override fun onStateChanged(state: Int) {
                Timber.d("[${javaClass.simpleName}][onStateChanged] state: $state")
                super.onStateChanged(state)
                when (state) {
                    // Device is ready: read OTA info and report the connection
                    527 -> {
                        // Read before notifying so the listener can already use mOtaDeviceInfo in
                        // onDeviceConnected.
                        mOtaDeviceInfo = mDfuAdapter?.otaDeviceInfo

                        // If the device was cleared first, for example by Bluetooth turning off,
                        // no connected event is sent.
                        bluetoothDevice?.let { callback?.onDeviceConnected(it) }
                    }
                    // Connection lost or failed
                    4097,
                    4098 ->
                        callback?.onDeviceDisconnected()
                }
            }

            override fun onProcessStateChanged(state: Int, throughput: Throughput) {
                Timber.d("[${javaClass.simpleName}][onProcessStateChanged] state: $state")
                super.onProcessStateChanged(state, throughput)
            }

            override fun onProgressChanged(dfuProgressInfo: DfuProgressInfo) {
                Timber.d("[${javaClass.simpleName}][onProgressChanged]")
                super.onProgressChanged(dfuProgressInfo)
            }

            override fun onError(type: Int, code: Int) {
                Timber.d("[${javaClass.simpleName}][onError] Type: $type, Code: $code")
            }
        }

    private val binder: IBinder = LocalBinder()

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra reads as -1 and matches nothing; only STATE_OFF acts.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                        BluetoothAdapter.STATE_OFF -> {
                            // Clears the device before notifying, so the listener already sees no
                            // connected device.
                            disconnectAndClearProperties()
                            callback?.onBluetoothOff()
                        }
                    }
                }
            }
        }
    }

    /**
     * Every client gets the same LocalBinder; super.onBind is required by LifecycleService's
     * lifecycle dispatch.
     */
    override fun onBind(intent: Intent): IBinder? {
        Timber.d("[${javaClass.simpleName}][onBind]")
        super.onBind(intent)
        return binder
    }

    /**
     * Runs the SDK core setup, then the DFU module, then obtains the adapter and attaches the
     * state callback, in that order.
     */
    private fun initial() {
        // Initialise the SDK
        RtkCore.initialize(
            this,
            RtkConfigure.Builder()
                .debugEnabled(false)
                .printLog(true)
                .logTag("OTA")
                .globalLogLevel(3)
                .build()
        )

        RtkDfu.initialize(this, false)

        // set HidDfuAdapter listener
        mDfuAdapter = HidDfuAdapter.getInstance(this)
        mDfuAdapter?.initialize(dfuOtaUpdateCallback)
    }

    override fun onRebind(intent: Intent?) {
        Timber.d("[${javaClass.simpleName}][onRebind]")
        super.onRebind(intent)
    }

    /**
     * The value returned by super decides whether onRebind runs on the next bind.
     */
    override fun onUnbind(intent: Intent): Boolean {
        Timber.d("[${javaClass.simpleName}][onUnbind]")
        callback = null
        return super.onUnbind(intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.d("[${javaClass.simpleName}][onStartCommand]")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        Timber.d("[${javaClass.simpleName}][onCreate]")
        super.onCreate()
        // Set first so LocalBinder can return this service as soon as clients bind.
        instance = this

        registerBluetoothReceiver(true)
        initForegroundNotification()
        initial()
    }

    override fun onDestroy() {
        Timber.d("[${javaClass.simpleName}][onDestroy]")
        super.onDestroy()
        instance = null

        // Matches the registration in onCreate; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        registerBluetoothReceiver(false)
        cancelForegroundNotification()
    }

    private fun registerBluetoothReceiver(enable: Boolean) {
        if (enable) {
            registerReceiver(bluetoothReceiver, IntentFilter().apply {
                addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            })
        } else {
            unregisterReceiver(bluetoothReceiver)
        }
    }

    /**
     * Clears the local fields right after asking the adapter to disconnect, without waiting for
     * its disconnect state.
     */
    fun disconnectAndClearProperties() {
        disconnect()
        clearProperties()
    }

    fun disconnect() {
        mDfuAdapter?.disconnect()
    }

    /**
     * The presenter is built once, so only the first call's callback is used: scan(a) followed
     * later by scan(b) still delivers results to a. A call while already scanning is a no-op.
     */
    fun scan(mScannerCallback: ScannerCallback) {
        initScannerPresenter(mScannerCallback)
        if (!isScanning) {
            mScannerPresenter?.startScan()
            isScanning = true
        }
    }

    /**
     * Parameters are rebuilt on every call but only reach the presenter when it is first created;
     * the scan period is 60,000 ms.
     */
    private fun initScannerPresenter(mScannerCallback: ScannerCallback) {
        // set scan parameters
        val scannerParams = ScannerParams(17)

        // set to filter the target with empty name or not
        scannerParams.setNameNullable(false)
        // set scan period
        scannerParams.setScanPeriod(60 * 1000L)

        // initialise scanner presenter once
        if (mScannerPresenter == null) {
            mScannerPresenter = LeScannerPresenter(this, scannerParams, mScannerCallback)
        }
    }

    fun stopScan() {
        if (isScanning) {
            mScannerPresenter?.stopScan()
            isScanning = false
        }
    }

    fun connect(
        device: BluetoothDevice,
        retryMax: Int,
        onFailed: ((device: BluetoothDevice) -> Unit)? = null,
        onSuccess: ((device: BluetoothDevice) -> Unit)? = null
    ) {
        // Scanning is stopped before any connection attempt.
        stopScan()

        // initialise DfuAdapterCallback for OTA
        if (null == mDfuAdapter || null == mDfuAdapter?.dfuAdapterCallback) {

            mDfuAdapter?.initialize(dfuOtaUpdateCallback)
        }
        val connectParams =
            ConnectParams.Builder()
                .address(device.address)
                .hid(true) // connect as HID mode
                .reconnectTimes(retryMax)
                .localName(device.name) // local name
                .otaServiceUuid(UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212")) // OTA ServiceUUID
                .build()

        // A null result (no adapter) runs neither onFailed nor onSuccess.
        val connectResult = mDfuAdapter?.connectDevice(connectParams)
        // true stores the device before calling onSuccess so state callbacks can report it; false
        // leaves bluetoothDevice unchanged.
        when (connectResult) {
            true -> {
                bluetoothDevice = device
                onSuccess?.invoke(device)
            }
            false -> {
                onFailed?.invoke(device)
            }
            null -> {}
        }
    }

    private fun initForegroundNotification() {
        // Notification channels exist only on API 26 and later, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NotificationConst.CHANNEL_ID_BLE,
                NotificationConst.CHANNEL_NAME_BLE,
                NotificationManager.IMPORTANCE_MIN
            )
            NotificationManagerCompat.from(this).createNotificationChannel(
                channel
            )
        }
    }

    private fun cancelForegroundNotification() {
        // Removes any posted notification with the BLE notification id when the service is
        // destroyed.
        NotificationManagerCompat.from(this).cancel(NotificationConst.NOTIFICATION_ID_BLE)
    }

    /**
     * Resets only the tracked device data; the adapter connection and the scan state are not
     * touched.
     */
    fun clearProperties() {
        mOtaDeviceInfo = null
        bluetoothDevice = null
    }

    /**
     * Returns the companion instance rather than an outer reference, so service becomes null after
     * onDestroy.
     */
    class LocalBinder : Binder() {
        val service: BleService?
            get() = instance
    }

    companion object {
        /**
         * Static reference set in onCreate and cleared in onDestroy; LocalBinder reads it.
         */
        var instance: BleService? = null
    }

    /**
     * onBluetoothOff comes from the broadcast receiver; onDeviceConnected and onDeviceDisconnected
     * come from the adapter's state callback.
     */
    interface Callback {
        fun onBluetoothOff()
        fun onDeviceConnected(device: BluetoothDevice)
        fun onDeviceDisconnected()
        fun onDeviceReady(device: BluetoothDevice)
    }
}
