/*
 * Brings the app up under Robolectric the way the Android host would. startApp prepares Bluetooth,
 * permissions and a bound BleService before any activity exists, because the launcher activity may
 * check them and bind while it is created. settle then lets posted main-thread work run.
 */
package com.bellelor.supercats

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import java.time.Duration
import com.bellelor.supercats.activities.MainActivity
import com.bellelor.supercats.services.BleService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts the app with Robolectric as its Android host: `mvn -q test -Dtest=Launcher`. It does the
 * host's part only, then starts the launcher activity that the manifest names.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        // The cast makes this run fail when the manifest's launcher activity is any class other
        // than MainActivity.
        val main = startApp().get() as MainActivity
        println("status: ${main.binding.status.text}")
        println("message: ${main.binding.statusMessage.text}")
    }

    companion object {
        /**
         * Bluetooth on (with BLE listed unless [ble] is false), the app's permissions granted when
         * [granted], BleService created and bound as Android would, the Choreographer paused; then
         * the manifest's launcher activity is set up and the main looper run.
         */
        fun startApp(granted: Boolean = true, ble: Boolean = true): ActivityController<Activity> {
            val app = RuntimeEnvironment.getApplication() as App
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble)
            if (granted) {
                val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
                // The !! fails the start when the manifest requests no permissions.
                shadowOf(app).grantPermissions(*info.requestedPermissions!!)
            }
            // The service is created here and its binder is registered for its component, so the
            // activity's bindService receives this very instance.
            val service = Robolectric.buildService(BleService::class.java).create().get()
            val serviceIntent = Intent(app, BleService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, BleService::class.java), service.onBind(serviceIntent)
            )
            // While the Choreographer is paused, frame callbacks do not run by themselves; they
            // run only when settle idles the looper.
            ShadowChoreographer.setPaused(true)
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val controller = Robolectric.buildActivity(type, intent).setup()
            settle()
            return controller
        }

        /** Lets the main looper run what is due, over one frame of the paused Choreographer. */
        fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
