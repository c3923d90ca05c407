/*
 * Shows a confirm/cancel dialog with an optional checkbox and passes the checkbox state to
 * confirmListener on confirm. The other button calls cancel(), which reaches the OnCancelListener
 * given to the Dialog constructor.
 */
package com.brivarex.chat.helpers.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import com.brivarex.chat.R

class CheckConfirmDialog(context: Context,
                    private val showCheckBox: Boolean,
                    private val confirmListener: (Boolean) -> Unit, cancelable: Boolean = true,
                    listener: DialogInterface.OnCancelListener? = null)
    : Dialog(context, cancelable, listener) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.check_confirm_dialog)

        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window!!.setBackgroundDrawableResource(android.R.color.transparent)

        if(!showCheckBox) {
            // GONE also frees the box's space. Confirm still reads isChecked, which then keeps the
            // layout's initial value because the user cannot toggle it.
            findViewById<CheckBox>(R.id.checkEveryOne)!!.visibility = View.GONE
        }


        findViewById<TextView>(R.id.confirmBtn)!!.setOnClickListener {
            // dismiss() rather than cancel(), so the cancel listener fires only on the dismiss
            // button or a back press.
            dismiss()
            confirmListener.invoke(findViewById<CheckBox>(R.id.checkEveryOne)!!.isChecked)
        }

        findViewById<TextView>(R.id.dismissBtn)!!.setOnClickListener { cancel() }

    }
}
