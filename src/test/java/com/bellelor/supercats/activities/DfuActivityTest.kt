/*
 * Drives a firmware update from end to end. The main screen offers the update to an older device
 * and starts DfuActivity, which connects on its own GATT client and writes the asset image. The
 * tests check the progress texts, the completion message, the error dialog and that the activity
 * finishes.
 */
package com.bellelor.supercats.activities

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothGatt
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.core.widget.doOnTextChanged
import com.bellelor.supercats.Launcher
import com.bellelor.supercats.R
import com.bellelor.supercats.TestDevice
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DfuActivityTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun updateSendsTheImageAndReturnsToDisconnected() {
        val main = Launcher.startApp().get() as MainActivity
        val cat = TestDevice(0x0001_0002)
        cat.connectTo(main)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Launcher.settle()
        // Idles two more seconds so that DfuActivity has been started by the time it is fetched.
        looper.idleFor(Duration.ofSeconds(2))
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(DfuActivity::class.java.name, started.intent.component!!.className)
        assertEquals(0x0001_0002, started.intent.getIntExtra(DfuActivity.FW_VERSION, 0))
        val messages = mutableListOf<String>()
        // The listener is added only now, so messages holds only the texts set during the update
        // and none from the connect.
        main.binding.statusMessage.doOnTextChanged { text, _, _, _ -> messages.add(text.toString()) }

        val dfu = Robolectric.buildActivity(DfuActivity::class.java, started.intent).setup().get()
        // DfuActivity opened a new GATT client, so accept answers that one, the newest.
        cat.accept()
        Launcher.settle()
        val image = main.assets.open("BL23001_V0103_20240916_2.bin").use { it.readBytes() }
        // The last write must be the image's final 20 bytes, which shows the whole image went out.
        assertArrayEquals(image.copyOfRange(image.size - 20, image.size), shadowOf(cat.gatt).latestWrittenBytes)
        assertTrue("50%" in messages)
        assertEquals(main.getString(R.string.update_completed), messages.last())
        assertTrue(dfu.isFinishing)
        // A cancelled result from DfuActivity must bring the main screen back to disconnected.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(main.getString(R.string.disconnected), main.binding.status.text)
    }

    @Test
    fun failedWriteShowsTheErrorDialogWhoseOkFinishes() {
        Launcher.startApp()
        val cat = TestDevice(0x0001_0002)
        val intent = Intent().putExtra(DfuActivity.DEVICE, cat.device).putExtra(DfuActivity.FW_VERSION, 0x0001_0002)
        val dfu = Robolectric.buildActivity(DfuActivity::class.java, intent).setup().get()
        // Every characteristic write fails from here on. The failure must appear as a platform
        // AlertDialog, not the AppCompat dialog of the first test.
        shadowOf(cat.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
        cat.accept()
        Launcher.settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Launcher.settle()
        assertTrue(dfu.isFinishing)
    }

    @Test
    fun withoutADeviceFinishesAtOnce() {
        // There are no intent extras, so there is no device, and the activity must finish during
        // setup.
        assertTrue(Robolectric.buildActivity(DfuActivity::class.java).setup().get().isFinishing)
    }
}
