/*
 * Keeps at most one app-wide loading dialog and builds simple info alerts.
 */
package com.garrero.utils.ui.views

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

object ModalUtils {
    /** The loading modal while it is up; screens ignore back while it shows. */
    var loadingDialog: Dialog? = null
        private set

    fun showLoadingModal(activity: Activity) {
        // Dismissing any earlier modal first keeps a single loading dialog, so one dismiss clears
        // it.
        dismissLoadingModal()
        loadingDialog = Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Not cancelable, so back presses and outside touches leave it up until
            // dismissLoadingModal runs.
            setCancelable(false)
            show()
        }
    }

    fun dismissLoadingModal() {
        loadingDialog?.takeIf { it.isShowing }?.dismiss()
        // Cleared even when not showing, so no stale reference is kept.
        loadingDialog = null
    }

    fun displayInfoModal(context: Context, message: String, actionButton: String): AlertDialog =
        AlertDialog.Builder(context).setMessage(message).setPositiveButton(actionButton, null).show()
}
