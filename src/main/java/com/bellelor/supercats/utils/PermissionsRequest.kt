/*
 * Wraps the AndroidX multiple-permission request for one fixed set of permissions. init registers
 * the result handler with the activity and must come before request, which uses the activity and
 * launcher that init sets. The setters may run at any time, because the handler reads the
 * callbacks only when a result arrives. The result goes to onGranted, or to onDenied with a flag.
 * A true flag also opens a dialog that leads to the app's page in system settings.
 */
package com.bellelor.supercats.utils

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.bellelor.supercats.R
import com.bellelor.supercats.activities.BaseActivity
import timber.log.Timber

/**
 * Asks for a set of runtime permissions. init must run before the activity starts, because the
 * request is registered with the activity there.
 */
class PermissionsRequest(private vararg val permissions: String) {
    private var onGranted: (() -> Unit)? = null
    private var onDenied: ((Boolean) -> Unit)? = null
    private var onDontAskAgainHelpCancel: (() -> Unit)? = null
    private var dontAskAgainDialogMessage = ""
    /**
     * Both lateinit fields: calling request before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: BaseActivity
    private lateinit var launcher: ActivityResultLauncher<Array<String>>

    fun setOnGranted(onGranted: () -> Unit) {
        this.onGranted = onGranted
    }

    /**
     * The flag is true when a permission was denied for good ("don't ask again").
     */
    fun setOnDenied(onDenied: (Boolean) -> Unit) {
        this.onDenied = onDenied
    }

    fun setOnDontAskAgainHelpCancel(onCancel: () -> Unit) {
        onDontAskAgainHelpCancel = onCancel
    }

    fun setDontAskAgainDialogMessage(message: String) {
        dontAskAgainDialogMessage = message
    }

    fun init(activity: BaseActivity) {
        this.activity = activity
        launcher = activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            Timber.d("[${javaClass.simpleName}] $result")
            // Keeps the keys whose value is false; for the result {A=true, B=false} this is {B},
            // so one refusal among several still counts as a denial.
            val denied = result.filterValues { !it }.keys
            when {
                denied.isEmpty() -> onGranted?.invoke()
                // Denied with no rationale to show: the system will not ask again.
                denied.any { !activity.shouldShowRequestPermissionRationale(it) } -> {
                    onDenied?.invoke(true)
                    showDontAskAgainHelp()
                }
                else -> onDenied?.invoke(false)
            }
        }
    }

    /**
     * Returns true when every permission is already granted; otherwise asks for them, after the
     * rationale where the system says it should be shown, and returns false.
     */
    fun request(rationale: String): Boolean {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            return true
        }
        if (permissions.any { activity.shouldShowRequestPermissionRationale(it) }) {
            activity.messageDialog(rationale) { launcher.launch(arrayOf(*permissions)) }
        } else {
            launcher.launch(arrayOf(*permissions))
        }
        return false
    }

    private fun showDontAskAgainHelp() {
        // The dialog cannot be dismissed with back or an outside tap; OK opens the app's details
        // screen in system settings, where the user can grant the permissions by hand.
        AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(dontAskAgainDialogMessage)
            .setCancelable(false)
            .okButton {
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                )
            }
            .cancelButton { onDontAskAgainHelpCancel?.invoke() }
            .show()
    }
}
