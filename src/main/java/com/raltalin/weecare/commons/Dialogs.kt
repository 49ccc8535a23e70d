/*
 * Builds AlertDialogs from string resources and returns them unshown, so the caller must call
 * show(). All three share the same OK button label with no click listener, which only dismisses
 * the dialog. The variant that takes an Activity ties the dialog's dismissal to closing that
 * activity.
 */
package com.raltalin.weecare.commons

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.raltalin.weecare.R

object Dialogs {
    fun genericErrorDialog(context: Context): AlertDialog {
        return AlertDialog.Builder(context)
            .setTitle(R.string.generic_error_dialog_title)
            .setMessage(R.string.generic_error_dialog_message)
            .setPositiveButton(R.string.generic_ok, null)
            .create()
    }

    fun genericErrorDialogWithFinish(activity: Activity): AlertDialog {
        // The dialog cannot be cancelled, so back presses and outside taps can't close it; tapping
        // OK still dismisses it and triggers the listener.
        return AlertDialog.Builder(activity)
            .setTitle(R.string.generic_error_dialog_title)
            .setMessage(R.string.generic_error_dialog_message)
            .setPositiveButton(R.string.generic_ok, null)
            .setCancelable(false)
            .setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface?) {
                    // Runs on every dismissal, so the activity always finishes once the error has
                    // been acknowledged.
                    activity.finish()
                }
            })
            .create()
    }

    /**
     * messageId must be a string resource id; this dialog has no title.
     */
    fun genericDialog(context: Context, messageId: Int): AlertDialog {
        return AlertDialog.Builder(context)
            .setMessage(messageId)
            .setPositiveButton(R.string.generic_ok, null)
            .create()
    }
}
