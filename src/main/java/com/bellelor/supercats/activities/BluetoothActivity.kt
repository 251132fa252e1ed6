/*
 * Base for screens that use the Bluetooth LE service: creation binds to BleService and asks for
 * the permissions the SDK level needs. Once they are granted, initBle checks for BLE support and
 * keeps launching the system enable-Bluetooth prompt until it succeeds. bleService holds the bound
 * service with this activity as its callback, set on connect and again on each onStart; onDestroy
 * clears it and unbinds. Below Android 12 each start also prompts to turn on GPS.
 */
package com.bellelor.supercats.activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import com.realsil.sdk.dfu.model.OtaDeviceInfo
import com.bellelor.supercats.R
import com.bellelor.supercats.smoothExit
import com.bellelor.supercats.services.BleService
import com.bellelor.supercats.utils.PermissionsRequest
import java.util.Locale
import timber.log.Timber

abstract class BluetoothActivity : BaseActivity(), BleService.Callback {
    var device: BluetoothDevice? = null
    /**
     * True only between a service connection and bindService(false); subclasses may read it but
     * not change it.
     */
    protected var bound = false
        private set
    /**
     * Starts as BleService.instance, is replaced by the bound service on connect and set to null
     * in onDestroy.
     */
    var bleService: BleService? = BleService.instance
        private set
    private var gpsRequestDialog: Dialog? = null

    /**
     * Built during construction, so the permission list depends only on the SDK level.
     */
    private val permissionsRequest = getPermissionRequest()
    private val bluetoothAdapter: BluetoothAdapter by lazy(mode = LazyThreadSafetyMode.NONE) {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Timber.d("$name, $service")
            bleService = (service as BleService.LocalBinder).service
            bleService?.callback = this@BluetoothActivity
            bound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Timber.d("$name")
        }
    }
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED.
     */
    private val bluetoothEnableResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        Timber.d("[${this::class.java.simpleName}] resultCode: ${result.resultCode}")
        // keep asking until Bluetooth is switched on
        if (result.resultCode != Activity.RESULT_OK) {
            enableBluetooth()
        }
    }

    /**
     * Binding starts before the permission flow. initBle runs at once when request returns true,
     * or later from the granted handler; a denial whose flag is false, or cancelling the
     * don't-ask-again help, calls smoothExit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("[${this::class.simpleName}][onCreate]")
        super.onCreate(savedInstanceState)
        bindService(true)
        permissionsRequest.apply {
            setOnGranted {
                initBle()
            }
            setOnDenied { denied ->
                if (!denied) {
                    smoothExit()
                }
            }
            setOnDontAskAgainHelpCancel {
                smoothExit()
            }
            setDontAskAgainDialogMessage(getString(R.string.gps_permission_reason))
            init(this@BluetoothActivity)
            if (request(getString(R.string.gps_permission_reason))) {
                initBle()
            }
        }
    }
    override fun onStart() {
        super.onStart()
        // Reclaims the service's single callback on every start, so this screen receives events
        // again once visible.
        bleService?.callback = this
        // Only below Android 12 is the GPS provider checked; if it is off, OK opens location
        // settings, and the prompt reappears on each start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsRequestDialog = messageDialog(getString(R.string.gps_permission_reason)) {
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intent)
                }
            }
        }
    }
    override fun onStop() {
        super.onStop()
        // Drops the GPS prompt on stop; onStart shows a new one if GPS is still off.
        gpsRequestDialog?.dismiss()
    }
    override fun onDestroy() {
        bindService(false)
        super.onDestroy()
    }
    /**
     * True binds with BIND_AUTO_CREATE, creating the service if needed; false clears the
     * references and then unbinds through the three-argument framework overload.
     */
    private fun bindService(bind: Boolean) {
        Timber.d("[${this::class.java.simpleName}][bindService], $bind")
        if (bind) {
            val intent = Intent(this, BleService::class.java)
            bindService(intent, serviceConnection, BIND_AUTO_CREATE)
        } else {
            bleService = null
            bound = false
            unbindService(serviceConnection)
        }
    }
    /**
     * The first matching branch wins: API 33 and up adds notifications, scan, connect, fine and
     * coarse location; 31 and 32 the same without notifications; 24 to 30 coarse and fine; 23
     * coarse only; below 23 nothing.
     */
    private fun getPermissionRequest(): PermissionsRequest {
        val permissions = arrayListOf<String>()
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
                permissions.add(Manifest.permission.BLUETOOTH_SCAN)
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2 -> {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN)
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN)
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
        }
        return PermissionsRequest(*permissions.toTypedArray())
    }
    /**
     * Without BLE, shows a message whose OK calls smoothExit; with BLE, asks to enable Bluetooth
     * only if the adapter is off.
     */
    protected fun initBle() {
        Timber.d("[${this::class.java.simpleName}][initBle]")
        when {
            packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) -> {
                if (!bluetoothAdapter.isEnabled) {
                    enableBluetooth()
                }
            }
            else -> {
                messageDialog("The device doesn't support the BLE.") {
                    smoothExit()
                }
            }
        }
    }

    /**
     * The result handler calls this again on any non-OK result, so the system prompt repeats until
     * Bluetooth is on.
     */
    protected fun enableBluetooth() {
        Timber.d("[${this::class.java.simpleName}][enableBluetooth]")
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        bluetoothEnableResult.launch(intent)
    }
    /**
     * Walks the SoC image wrappers in order, logging each, and returns the formatted version of
     * the first named "App"; a null or empty list, or no such entry, gives null.
     */
    fun getDeviceInfoVersion(otaDeviceInfo: OtaDeviceInfo): String? {
        val mImageWrapperList = otaDeviceInfo.existSocImageWrappers
        if (mImageWrapperList != null && mImageWrapperList.size > 0) {
            for (imageWrapper in mImageWrapperList) {
                val tvBitNumber = imageWrapper.bitNumber
                val tvIndicator = imageWrapper.indication
                val tvName = imageWrapper.flashLayoutName
                val trImageFeature = imageWrapper.imageFeature
                // Only for the log: imageVersion 298 becomes 0x0000012A, eight uppercase hex
                // digits, then the formatted version in parentheses.
                val tvVersion = String.format(
                    "0x%08X (" + imageWrapper.formatedVersion + ")",
                    imageWrapper.imageVersion
                )
                val tvSectionSize = String.format(
                    Locale.US,
                    "%d bytes",
                    imageWrapper.sectionSize
                )
                Timber.d(
                    "tvBitNumber " + tvBitNumber +
                            "\ntvIndicator: " + tvIndicator +
                            "\ntvName: " + tvName +
                            "\ntrImageFeature: " + trImageFeature +
                            "\ntvVersion " + tvVersion +
                            "\ntvSectionSize: " + tvSectionSize
                )
                if (imageWrapper.flashLayoutName == "App") {
                    return imageWrapper.formatedVersion
                }
            }
        }
        return null
    }
}
