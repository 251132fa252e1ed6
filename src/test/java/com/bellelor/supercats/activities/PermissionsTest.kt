/*
 * Tests what the app does with each answer to its permission request, starting without permissions
 * through Launcher. answer plays the user: it sets whether the system would still show a
 * rationale, grants the permissions on a yes and delivers the result to the activity by hand. The
 * tests then check the Bluetooth request, the exits and dialogs, the permissions asked for on
 * Android 10, and a device without BLE.
 */
package com.bellelor.supercats.activities

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bellelor.supercats.Launcher
import com.bellelor.supercats.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Starts without the permissions and answers the request as the user would. */
    private fun answer(granted: Boolean, askAgain: Boolean = true, bluetoothOn: Boolean = true): Activity {
        val activity = Launcher.startApp(granted = false).get()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn)
        val request = shadowOf(activity).lastRequestedPermission
        for (permission in request.requestedPermissions) {
            // With askAgain false, shouldShowRequestPermissionRationale is false for every
            // permission, which the app takes as a denial for good.
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, askAgain)
        }
        // Granting in the shadow too keeps later checkSelfPermission calls in line with the result
        // delivered below.
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every permission gets the same result, so the answer is all or nothing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        Launcher.settle()
        return activity
    }

    @Test
    fun grantedAsksForBluetoothUntilItIsOn() {
        val activity = answer(granted = true, bluetoothOn = false)
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.action)
        // A refused Bluetooth request must be asked for again at once.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun plainDenialExits() {
        val activity = answer(granted = false)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun denialForGoodShowsHelpWhoseCancelExits() {
        val activity = answer(granted = false, askAgain = false)
        // A denial for good does not exit at once; the app waits for the user to answer the help
        // dialog.
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        assertEquals(activity.getString(R.string.gps_permission_reason), message())
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Launcher.settle()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun androidTenAsksOnlyForLocation() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is static and shared by later tests, so it is set to Q for this test only and
        // restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            val activity = Launcher.startApp(granted = false).get()
            assertEquals(
                listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
            )
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun noBleShowsItsDialogThenExits() {
        val activity = Launcher.startApp(ble = false).get()
        // The expected text is written out here instead of read from resources, so a change to the
        // app's string breaks this test.
        assertEquals("The device doesn't support the BLE.", message())
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Launcher.settle()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
