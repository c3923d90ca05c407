/*
 * Shows a wait message with no buttons, defaulting to the please-wait string. It closes only
 * through dismiss() or, when cancelable is true, through a back press or an outside tap.
 */
package com.brivarex.chat.helpers.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import com.brivarex.chat.R

class WaitDialog(context: Context, private val cancelable: Boolean = false,
                 private val content: String = context.getString( R.string.please_wait))
    : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wait_dialog)

        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // Applied here because the base constructor gets no cancelable flag. The default false
        // blocks both back press and outside taps from closing the dialog.
        setCancelable(cancelable)
        findViewById<TextView>(R.id.contentText)!!.text = content

    }
}

/**
 * The wait dialog under the name the login and earn-money screens use.
 */
typealias LoadingDialog = WaitDialog
