/*
 * Shows a modal alert titled with the app name that the user can close only with OK, which runs an
 * optional callback.
 */
package com.bellelor.supercats.activities

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bellelor.supercats.R
import com.bellelor.supercats.utils.textSelectable

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Back and outside taps cannot close it; the shown dialog is returned after passing through
     * textSelectable.
     */
    fun messageDialog(message: String, onCompleted: (() -> Unit)? = null): AlertDialog =
        AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                onCompleted?.invoke()
            }
            .setCancelable(false)
            .show()
            .textSelectable()
}
