/*
 * Shows an alert with a title (defaulting to the alert string), a message body and one button.
 * That button calls cancel(), so the OnCancelListener passed in is how a caller learns the dialog
 * closed, whether by the button or, when cancelable is true, by a back press.
 */
package com.brivarex.chat.helpers.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.brivarex.chat.R

class MessageDialog(context: Context, private val title: String = context.getString(R.string.alert),
                    private val content: String, cancelable: Boolean = true,
                    listener: DialogInterface.OnCancelListener? = null)
    : Dialog(context, cancelable, listener) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.message_dialog)

        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window!!.setBackgroundDrawableResource(android.R.color.transparent)

        findViewById<TextView>(R.id.titleTV)!!.text = title
        findViewById<TextView>(R.id.contentTV)!!.text = content

        findViewById<TextView>(R.id.dismissBtn)!!.setOnClickListener { cancel() }
    }
}
