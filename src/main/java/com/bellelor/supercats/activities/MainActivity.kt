/*
 * Drives a scan, connect, version check and update hand-off for a nearby device from one screen.
 * Tapping the icon starts a scan through BleService; the first advertised name containing
 * DEVICE_NAME is connected, with up to three attempts. Once the device reports its info, the
 * firmware version decides between an up-to-date notice and an offer to launch DfuActivity. The
 * status LiveData in MainViewModel is the shared state: every transition writes it, and the single
 * observer in initUI redraws the views and starts or stops the cycling device image. Broadcasts
 * carry OTA progress and bond removal back into this screen.
 */
package com.bellelor.supercats.activities

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord
import com.bellelor.supercats.Const
import com.bellelor.supercats.R
import com.bellelor.supercats.bluetooth.BluetoothGattReceiver
import com.bellelor.supercats.databinding.ActivityMainBinding
import com.bellelor.supercats.models.MainViewModel
import com.bellelor.supercats.models.Status
import com.bellelor.supercats.services.BleService
import com.bellelor.supercats.utils.okButton
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Main screen: scans for a device whose name contains DEVICE_NAME, connects, compares its firmware
 * version and offers to start DfuActivity for an update.
 */
class MainActivity : BluetoothActivity() {
    /**
     * Matched as a substring of the advertised Bluetooth name, not compared for equality.
     */
    private val DEVICE_NAME = "Cat CPU Plus"
    lateinit var binding: ActivityMainBinding
    private val viewModel: MainViewModel by viewModels()
    /**
     * Total connection attempts per scan hit, counting the first one, before giving up with a
     * dialog.
     */
    private val userConnectRetryMax = 3
    /**
     * Reset to 0 after a success and after the final failure, so each new device starts with a
     * full set of attempts.
     */
    private var userConnectRetry = 0
    /**
     * Holds the one-minute restart loop started by scan(). stopScan cancels it, so a manual stop
     * or a connect also ends the countdown.
     */
    private var userAutoRescanJob: Job? = null
    /**
     * Non-null exactly while the device images are cycling. startPollingImg and stopPollingImg use
     * it as the on/off flag.
     */
    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("[${javaClass.simpleName}][onCreate]")
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The test-mode title is only shown when Const reports firmware test mode.
        if (!Const.isFwTestMode()) {
            binding.fwTestTitle.visibility = View.GONE
        }
        initUI()

        // The local receiver listens for the two actions sent during an update: "ProgressUpdate"
        // for percentage and "ConnectionState" for the OTA link.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            progressUpdateReceiver, IntentFilter().apply {
                addAction("ProgressUpdate")
                addAction("ConnectionState")
            }
        )
    }

    override fun onStart() {
        Timber.d("[${javaClass.simpleName}][onStart]")
        super.onStart()
        // Resumes scanning after the screen comes back, because onStop stopped the scan but left
        // the status at SCANNING.
        if(viewModel.status.value == Status.SCANNING) scan()
        registerReceiver(mPairReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        startPollingImg()
    }

    override fun onStop() {
        Timber.d("[${javaClass.simpleName}][onStop]")
        stopScan()
        stopPollingImg()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mPairReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressUpdateReceiver)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        initBle()
    }

    override fun onDeviceReady(device: BluetoothDevice) {
        Timber.d("[${this.javaClass.name}][onDeviceReady]")
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        Timber.d("[${this.javaClass.name}][onDeviceConnected]")
        // LiveData.setValue and view changes must run on the main thread, and BLE callbacks may
        // arrive on another thread.
        runOnUiThread { onInfoRead(device) }
    }

    override fun onDeviceDisconnected() {
        Timber.d("[${this.javaClass.name}][onDeviceDisconnected]")
        runOnUiThread { viewModel.status.value = Status.DISCONNECTED }
    }

    override fun onBluetoothOff() {
        Timber.d("[${this.javaClass.name}][onBluetoothOff]")
    }

    private fun onConnected(device: BluetoothDevice) {
    }

    private fun onInfoEnabled(device: BluetoothDevice) {
    }

    private fun onInfoRead(device: BluetoothDevice) {
        // A null info object means the device did not provide what is needed to compare versions.
        // That ends the session through endDialog.
        val mOtaDeviceInfo = bleService?.mOtaDeviceInfo
        if (mOtaDeviceInfo != null) {
            val version = getDeviceInfoVersion(mOtaDeviceInfo)
            viewModel.status.value = Status.CONNECTED
            Timber.d(version)
            // When the device firmware counts as latest, the link is dropped at once and only an
            // informational dialog is shown. Otherwise the user is offered the update.
            if (Const.isLatestVersion(Const.getFwVersionToInt(version))) {
                bleService?.disconnect()
                val latestVer = Const.getLatestVer(Const.getFwVersionToInt(version))
                val msg = "${getString(R.string.version_current)}: $version\n" +
                        "${getString(R.string.version_latest)}: ${Const.getFwVersionToString(latestVer)}\n\n" +
                                getString(R.string.version_msg)

                AlertDialog.Builder(this@MainActivity).setTitle(R.string.app_name)
                    .setMessage(msg).setCancelable(false)
                    .okButton {
                    }.show()
            } else {
                startOtaProcessDialog(device, Const.getFwVersionToInt(version))
            }
        } else {
            endDialog(getString(R.string.something_wrong) + " (onInfoRead)")
        }
    }

    private fun initUI() {
        binding.mainIcon.setOnClickListener { scan() }
        // Single place where UI follows status. Each branch sets clickability so the icon only
        // starts a new scan in the DISCONNECTED state.
        viewModel.status.observe(this) { status ->
            when (status) {
                Status.SCANNING -> {
                    binding.mainIcon.isClickable = false
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.progressBar.indeterminateMode = true
                    binding.progressBar.progress = 0f
                    binding.status.text = getString(R.string.scanning)
                    binding.statusMessage.text = getString(R.string.scan_hint)
                }

                Status.DISCONNECTED -> {
                    binding.mainIcon.isClickable = true
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.status.text = getString(R.string.disconnected)
                    binding.statusMessage.text = getString(R.string.click_to_scan)
                    // Returning to DISCONNECTED, including after DfuActivity finishes, restarts
                    // the image cycle that CONNECTED or a progress broadcast stopped.
                    startPollingImg()
                }

                Status.CONNECTING -> {
                    binding.mainIcon.isClickable = false
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.progressBar.indeterminateMode = true
                    binding.status.text = getString(R.string.connecting)
                    binding.statusMessage.text = getString(R.string.connecting_hint)
                }

                Status.CONNECTED -> {
                    binding.mainIcon.isClickable = false
                    // Polling must stop before the fixed image is set, or the next timer tick
                    // would overwrite it.
                    stopPollingImg()
                    binding.mainIcon.setImageResource(R.drawable.supercat_image_device_connection)
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.progressBar.indeterminateMode = true
                    binding.status.text = getString(R.string.connected)
                    binding.statusMessage.text = bleService?.bluetoothDevice?.name
                }

                Status.OTA -> {
                    binding.mainIcon.isClickable = false
                    // Visibility is left as it was, so a bar already shown by progress updates
                    // stays on screen.
                    binding.progressBar.indeterminateMode = true
                    binding.status.text = getString(R.string.ota_connecting)
                    binding.statusMessage.text = "${getString(R.string.connecting_hint)}\n${getString(R.string.step_patiently)}"
                }

                Status.APP_UPDATING -> {
                    binding.mainIcon.isClickable = false
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.indeterminateMode = true
                    binding.status.text = getString(R.string.app_updating)
                    binding.statusMessage.text = "-"
                }

                else -> {
                    binding.mainIcon.isClickable = false
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.status.text = "Missing status"
                    binding.statusMessage.text = "-"
                }
            }
        }
    }

    private val mScannerCallback = object : ScannerCallback() {
        override fun onNewDevice(device: ExtendedBluetoothDevice) {
            Timber.d("[ScannerCallback][onNewDevice]")
            super.onNewDevice(device)
            val btDevice = device.device
            Timber.d("----------> Name: ${btDevice.name}, Address: ${btDevice.address}")
            // Matches by substring, so any advertised name containing DEVICE_NAME is accepted. A
            // device with a null name is skipped.
            if (btDevice.name?.contains(DEVICE_NAME) == true) {
                val specScanRecord = device.specScanRecord
                connect(device, specScanRecord)
            }
        }
    }

    private fun scan() {
        Timber.d("[${javaClass.simpleName}][scan]")
        // Does nothing while a scan is already running, which also ignores repeat taps.
        if (BleService.instance?.isScanning == false) {
            viewModel.status.value = Status.SCANNING
            BleService.instance?.scan(mScannerCallback)

            // Countdown in milliseconds. With a 1000 ms step it reaches 0 after 60 ticks, and
            // rescan() then cancels this job and starts a fresh one with a new minute.
            var time = 60 * 1000L
            val interval = 1 * 1000L

            // Restart the scan once a minute has passed without a connection
            userAutoRescanJob = lifecycleScope.launch {
                while (isActive) {
                    delay(interval)
                    time -= interval
                    if (time <= 0) {
                        rescan()
                    }
                }
            }
        }

    }

    private fun connect(device: ExtendedBluetoothDevice, specScanRecord: SpecScanRecord) {
        // Scanning stops before connecting, which also cancels the rescan timer so it cannot
        // restart the scan mid-connection.
        stopScan()
        Timber.d("userConnectRetry ${userConnectRetry}")
        viewModel.status.value = Status.CONNECTING

        // The failure callback retries recursively. With a maximum of 3, failures at counts 0 and
        // 1 retry, and the failure that raises the count to 3 resets it and shows the
        // connect-failed dialog, so there are three attempts in total.
        bleService?.connect(device.device, userConnectRetry, onFailed = {
            userConnectRetry++
            if (userConnectRetry < userConnectRetryMax) {
                Timber.d("[${javaClass.simpleName}][connect][onFailed] $userConnectRetry < $userConnectRetryMax")
                connect(device, specScanRecord)
            } else {
                userConnectRetry = 0
                endDialog(getString(R.string.connect_failed))
            }
        }, onSuccess = {
            userConnectRetry = 0
            this.device = it
        })
    }

    private fun startOtaProcessDialog(device: BluetoothDevice, version: Int) {
        val latestVer = Const.getLatestVer(version)
        val msg = "${getString(R.string.version_current)}: ${Const.getFwVersionToString(version)}\n" +
                "${getString(R.string.version_latest)}: ${Const.getFwVersionToString(latestVer)}\n\n" +
                getString(R.string.update_fw_hint)
        Timber.d(msg)
        // Not cancelable, so the user must pick Update or Cancel. Cancel drops the connection, and
        // Update hands the device and its integer version to startOtaProcess.
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle(R.string.update_fw)
        dialog.setMessage(msg)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.update)) { _, _ ->
            startOtaProcess(device, version)
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel)){ _, _ ->
            dialog.dismiss()
            bleService?.disconnect()
        }
        dialog.setCancelable(false)
        dialog.show()
    }

    private val progressUpdateReceiver = object : BluetoothGattReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            super.onReceive(context, intent)
            // A progress of 0 or a missing extra only stops polling and fixes the image. From 1
            // upward the bar switches to determinate mode. For example, 45 shows "45%" with the
            // bar at 45, and 100 or more replaces the text with the completed message.
            if (intent.action == "ProgressUpdate") {
                stopPollingImg()
                binding.mainIcon.setImageResource(R.drawable.supercat_image_device_connection)
                val progress = intent.getIntExtra(DfuActivity.PROGRESS, 0)
                if (progress > 0) {
                    binding.status.text = getString(R.string.updating)
                    binding.statusMessage.text = "${progress}%"
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.indeterminateMode = false
                    binding.progressBar.progress = progress.toFloat()
                    if (progress >= 100) binding.statusMessage.text =
                        getString(R.string.update_completed)
                }
            } else if (intent.action == "ConnectionState") {
                // Any connection-state broadcast is treated as the OTA link phase, whatever state
                // it carries.
                viewModel.status.value = Status.OTA
            }
        }
    }

    private val mPairReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            // Only a transition to BOND_NONE, meaning the bond was removed, drops the link. Other
            // bond states and a missing extra, which defaults to ERROR, are ignored.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action) {
                if (intent?.getIntExtra(
                        BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.ERROR
                    ) == BluetoothDevice.BOND_NONE
                ) {
                    bleService?.disconnect()
                }
            }
        }
    }

    /**
     * Frames shown in order by the polling timer, one per second.
     */
    private val pollingImg = arrayOf(R.drawable.supercat_image_device_a, R.drawable.supercat_image_device_b, R.drawable.supercat_image_device_c)

    private fun startPollingImg() {
        // A Timer cannot be reused after cancel(), so stopPollingImg nulls it and a new one is
        // created here. A timer that is still running already cycles the images.
        if (timer != null) return
        timer = Timer()
        // Index shared across ticks. It cycles 0, 1, 2, 0, and is advanced inside the coroutine so
        // reads and writes both happen on the main thread.
        var cnt = 0
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // TimerTask runs on the Timer's own thread, so the image change is posted to
                // lifecycleScope, which dispatches to the main thread.
                lifecycleScope.launch {
                    binding.mainIcon.setImageResource(pollingImg[cnt])
                    if (cnt < pollingImg.size - 1) cnt++ else cnt = 0
                }
            }
        }, 0, 1000)
    }

    private fun stopPollingImg() {
        // Calling it twice is harmless because of this early return.
        if (timer == null) return
        timer?.cancel()
        timer = null
    }

    private fun stopScan() {
        Timber.d("[${javaClass.simpleName}][stopScan]")
        bleService?.stopScan()
        userAutoRescanJob?.cancel()
    }

    private fun rescan() {
        stopScan()
        scan()
    }

    private fun startOtaProcess(device: BluetoothDevice, version: Int) {
        // The current link is closed first, and the 2-second delay gives it time to drop before
        // DfuActivity takes over the same device.
        bleService?.disconnect()
        lifecycleScope.launch {
            delay(2000)
            val intent = Intent(this@MainActivity, DfuActivity::class.java).apply {
                putExtra(
                    DfuActivity.DEVICE,
                    device
                )
                putExtra(
                    DfuActivity.FW_VERSION,
                    version
                )
            }
            // Clears the service's stored properties before the update screen starts.
            bleService?.clearProperties()
            activityResultLauncher.launch(intent)
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity is started, as the
     * Activity Result API requires. Any result, including cancel, puts the screen back to
     * DISCONNECTED.
     */
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        viewModel.status.value = Status.DISCONNECTED
    }

    private fun endDialog(message: String): AlertDialog {
        // Shows the message through the inherited messageDialog and passes disconnectWithoutRescan
        // as its callback.
        return messageDialog(message) {
            disconnectWithoutRescan()
        }
    }

    private fun disconnectWithoutRescan() {
        // Clears the service state and sets DISCONNECTED without starting a scan, so the user must
        // tap the icon to try again.
        bleService?.disconnectAndClearProperties()
        viewModel.status.value = Status.DISCONNECTED
    }

}
