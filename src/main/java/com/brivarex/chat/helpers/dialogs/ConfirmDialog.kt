/*
 * Shows a titled confirm/cancel dialog whose title defaults to the confirm string. The button
 * labels keep the layout's text unless confirmText or cancelText is given. Confirm dismisses the
 * dialog and then calls confirmListener with the dialog itself. The other button calls cancel(),
 * which reaches the cancel listener.
 */
package com.brivarex.chat.helpers.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.brivarex.chat.R

class ConfirmDialog(context: Context, private val title: String = context.getString(R.string.confirm),
                    private val content: String,
                    private val confirmListener: (ConfirmDialog) -> Unit, cancelable: Boolean = true,
                    listener: DialogInterface.OnCancelListener? = null, private val confirmText: String? = null,
                    private val cancelText: String? = null
)
    : Dialog(context, cancelable, listener) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.confirm_dialog)

        // Full width with height fitted to the content; the transparent window background leaves
        // only the layout's own drawing visible.
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window!!.setBackgroundDrawableResource(android.R.color.transparent)

        findViewById<TextView>(R.id.titleTV)!!.text = title
        findViewById<TextView>(R.id.contentTV)!!.text = content

        if (null != confirmText) {
            findViewById<TextView>(R.id.confirmBtn)!!.text = confirmText
        }

        if (null != cancelText) {
            findViewById<TextView>(R.id.dismissBtn)!!.text = cancelText
        }

        findViewById<TextView>(R.id.confirmBtn)!!.setOnClickListener {
            dismiss()
            // The dialog is already dismissed when the listener runs, and it receives the dialog
            // itself, not a result.
            confirmListener.invoke(this)
        }

        findViewById<TextView>(R.id.dismissBtn)!!.setOnClickListener { cancel() }


    }
}
