/*
 * Tests the main screen against BleService using Robolectric's Bluetooth shadows. Every test
 * starts the app fresh through Launcher. It then taps, advertises TestDevices, sends broadcasts or
 * clicks dialogs, and reads the status and message lines. Together the tests cover scanning and
 * its restarts, choosing the right device and failed connects. They also cover the firmware offer
 * for old and current versions, missing device info, and each way a connection ends.
 */
package com.bellelor.supercats.activities

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bellelor.supercats.Launcher
import com.bellelor.supercats.R
import com.bellelor.supercats.TestDevice
import com.bellelor.supercats.services.BleService
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<Activity>
    private lateinit var main: MainActivity
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun start() {
        controller = Launcher.startApp()
        main = controller.get() as MainActivity
    }

    /**
     * Joins status and message with " / " so one assertion checks both lines; screenOf builds the
     * same text from string ids.
     */
    private fun screen() = "${main.binding.status.text} / ${main.binding.statusMessage.text}"
    private fun screenOf(status: Int, message: Int) = "${main.getString(status)} / ${main.getString(message)}"
    /**
     * Reads the message view of whichever dialog was shown last.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun startsOnTheMainScreenWithTheServiceBound() {
        assertEquals(screenOf(R.string.disconnected, R.string.click_to_scan), screen())
        assertSame(BleService.instance, main.bleService)
        val channel = main.getSystemService(NotificationManager::class.java).getNotificationChannel("CHANNEL_BLE")
        assertEquals(main.getString(R.string.notification_connected), channel.name)
    }

    @Test
    fun tapScansRestartsAfterAMinuteAndFollowsTheScreen() {
        main.binding.mainIcon.performClick()
        assertEquals(screenOf(R.string.scanning, R.string.scan_hint), screen())
        assertEquals(1, TestDevice.scans().size)
        // After a full minute exactly one scan is expected, so a restart must not leave a second
        // callback behind.
        looper.idleFor(Duration.ofSeconds(60))
        assertEquals(1, TestDevice.scans().size)
        // Stopping the activity must stop scanning, and starting it again must resume scanning.
        controller.pause().stop()
        assertTrue(TestDevice.scans().isEmpty())
        controller.start()
        assertEquals(1, TestDevice.scans().size)
    }

    @Test
    fun connectsTheFoundDevice() {
        val cat = TestDevice(0x0001_0002)
        main.binding.mainIcon.performClick()
        // A device with another name and address must be ignored while scanning.
        TestDevice(0x0001_0002, "Other", "00:11:22:33:44:66").advertise()
        assertEquals(screenOf(R.string.scanning, R.string.scan_hint), screen())
        cat.advertise()
        assertEquals(screenOf(R.string.connecting, R.string.connecting_hint), screen())
        // The connect must open exactly one GATT client and end the scan.
        assertEquals(1, shadowOf(cat.device).bluetoothGatts.size)
        assertTrue(TestDevice.scans().isEmpty())
    }

    @Test
    fun theServiceScansAgainAfterAConnectEndedItsScan() {
        val service = BleService.instance!!
        service.scan(ScannerCallback())
        // The connect ends the running scan, so the second scan call must start a new scan instead
        // of counting the old one as running.
        service.connect(TestDevice(0x0001_0002).device, 0)
        assertTrue(TestDevice.scans().isEmpty())
        service.scan(ScannerCallback())
        assertEquals(1, TestDevice.scans().size)
    }

    @Test
    fun aClosedScreenTakesNoMoreProgress() {
        controller.pause().stop().destroy()
        // The broadcast is sent synchronously after destroy, and the destroyed screen's status
        // must not change.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(Intent("ProgressUpdate").putExtra(DfuActivity.PROGRESS, 50))
        assertEquals(main.getString(R.string.disconnected), main.binding.status.text)
    }

    @Test
    fun givesUpAfterThreeConnectsThatCannotStart() {
        main.binding.mainIcon.performClick()
        val scans = TestDevice.scans()
        // Bluetooth is turned off after the scan started, so connects to the advertised device
        // cannot start; after three such tries the app shows connect_failed.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        TestDevice(0x0001_0002).advertise(scans)
        assertEquals(main.getString(R.string.connect_failed), dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Launcher.settle()
        assertEquals(screenOf(R.string.disconnected, R.string.click_to_scan), screen())
    }

    @Test
    fun olderFirmwareIsOfferedTheUpdateWhoseCancelDisconnects() {
        val cat = TestDevice(0x0001_0002)
        cat.connectTo(main)
        assertTrue(dialogMessage().startsWith("${main.getString(R.string.version_current)}: 0.1.0.2\n"))
        assertTrue(dialogMessage().endsWith(main.getString(R.string.update_fw_hint)))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Launcher.settle()
        assertTrue(shadowOf(cat.gatt).isClosed)
        assertEquals(screenOf(R.string.disconnected, R.string.click_to_scan), screen())
    }

    @Test
    fun upToDateFirmwareIsToldSoAndDisconnected() {
        // 0x0001_0003 counts as the latest version, so there is no offer: the app says so and
        // closes the connection itself.
        val cat = TestDevice(0x0001_0003)
        cat.connectTo(main)
        assertTrue(dialogMessage().endsWith(main.getString(R.string.version_msg)))
        assertTrue(shadowOf(cat.gatt).isClosed)
    }

    @Test
    fun noDeviceInfoIsSomethingWrong() {
        // With a null version the OTA service has no characteristics, so reading the device info
        // fails and the dialog names onInfoRead.
        TestDevice(null).connectTo(main)
        assertEquals(main.getString(R.string.something_wrong) + " (onInfoRead)", dialogMessage())
    }

    @Test
    fun lostConnectionBluetoothOffAndRemovedBondDisconnect() {
        // Each step reconnects first and then ends the connection: a remote disconnection,
        // Bluetooth turning off (which also clears the service's device and OTA info), and a
        // removed bond.
        val cat = TestDevice(0x0001_0002)
        cat.connectTo(main)
        shadowOf(cat.gatt).notifyDisconnection(cat.device.address)
        Launcher.settle()
        assertEquals(screenOf(R.string.disconnected, R.string.click_to_scan), screen())

        cat.connectTo(main)
        main.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        Launcher.settle()
        assertTrue(shadowOf(cat.gatt).isClosed)
        assertNull(BleService.instance!!.mOtaDeviceInfo)
        assertNull(BleService.instance!!.bluetoothDevice)

        cat.connectTo(main)
        // The new connection is open at this point, so the closing checked below is caused by the
        // bond broadcast.
        assertFalse(shadowOf(cat.gatt).isClosed)
        main.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE))
        Launcher.settle()
        assertTrue(shadowOf(cat.gatt).isClosed)
    }
}
