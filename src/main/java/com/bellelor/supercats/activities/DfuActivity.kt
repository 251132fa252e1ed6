/*
 * Runs a firmware update for one Bluetooth device: the launching intent supplies the device and
 * firmware version, which picks the image name handed to DfuOtaUpdater. A "ConnectionState"
 * broadcast goes out just before the update starts, and progress is rebroadcast locally as
 * "ProgressUpdate". The activity finishes when the extras or device are missing, on the checked
 * state codes, or when the error dialog is dismissed.
 */
package com.bellelor.supercats.activities

import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bellelor.supercats.Const
import com.bellelor.supercats.R
import com.bellelor.supercats.databinding.ActivityDfuBinding
import com.bellelor.supercats.utils.DfuOtaUpdateCallback
import com.bellelor.supercats.utils.DfuOtaUpdater
import timber.log.Timber

class DfuActivity : AppCompatActivity() {
    private var device: BluetoothDevice? = null
    /**
     * Defaults to 0 when the extra is absent; Const.getImageName turns it into the image name.
     */
    private var fwVersion = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityDfuBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Keeps the display awake for the whole update and applies themed bar colours.
        window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            statusBarColor = resources.getColor(
                R.color.status_bar_background,
                window.context.theme
            )
            navigationBarColor = resources.getColor(
                R.color.navigation_bar_background,
                window.context.theme
            )
        }
        // Missing extras and a missing device both finish the activity at once.
        intent.extras?.let {
            device = it.getParcelable(DEVICE)
            fwVersion = it.getInt(FW_VERSION, 0)
            device?.let {
                setDfuOtaUpdate()
            } ?: onDisconnected(true)
        } ?: onDisconnected(true)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun setDfuOtaUpdate() {
        device?.let {
            LocalBroadcastManager.getInstance(this@DfuActivity).sendBroadcast(Intent("ConnectionState"))
            val imageName = Const.getImageName(fwVersion)
            // Only onError posts to the UI thread; the other handlers log, broadcast or finish
            // directly.
            DfuOtaUpdater(this, it, imageName).start(object : DfuOtaUpdateCallback
            {
                override fun onStateChanged(context: Context, state: Int) {
                    Timber.d("[${this::class.java.simpleName}][onStateChanged]")
                    // these states end the update session
                    if (state == 4097 || state == 4098) {
                        onDisconnected(true)
                    }
                }

                override fun onProcessStateChanged(context: Context, state: Int) {
                    Timber.d("[${this::class.java.simpleName}][onProcessStateChanged]")
                    // Only this process state finishes the activity; any other value is just
                    // logged.
                    if (state == 258) {
                        onDisconnected(true)
                    }
                }

                override fun onProgressChanged(context: Context, progressInfo: Int) {
                    Timber.d("[${this::class.java.simpleName}][onProgressChanged]")
                    // The progress value is forwarded unchanged under PROGRESS and stays within
                    // this app's process.
                    val intent = Intent("ProgressUpdate").putExtra(PROGRESS, progressInfo)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }

                // The dialog shows a generic title and icon; OK or any other dismissal finishes
                // the activity through the dismiss listener.
                override fun onError(context: Context, type: Int, code: Int) {
                    Timber.d("[${this::class.java.simpleName}][onError]")
                    runOnUiThread {
                        AlertDialog.Builder(this@DfuActivity)
                            .setTitle(R.string.error)
                            .setIcon(R.drawable.ic_error_outline_black_36dp)
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener { finish() }.show()
                    }
                }
            })
        }
    }

    /**
     * False does nothing; every call here passes true.
     */
    private fun onDisconnected(needFinish: Boolean) {
        if (needFinish) {
            finish()
        }
    }
    /**
     * Keys for the launch extras, DEVICE and FW_VERSION, and for the ProgressUpdate broadcast
     * extra, PROGRESS.
     */
    companion object {
        val PROGRESS = "progress"
        val DEVICE = "device"
        val FW_VERSION = "FW_VERSION"
    }
}
