/*
 * Dialog that lets the user pick a color on an HSL wheel, starting from the color passed in, which
 * is magenta by default. Each selection on the wheel overwrites the color field. The finish button
 * hands the latest value to the listener and closes the dialog, while cancel closes it without
 * calling the listener. setListener must be called before the user presses finish, because finish
 * throws a RuntimeException when no listener is set.
 */
package com.brivarex.chat.helpers

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.brivarex.chat.R
import com.madrapps.pikolo.HSLColorPicker
import com.madrapps.pikolo.listeners.SimpleColorSelectionListener

class ColorPickerDialog(context: Context, var color: Int = Color.MAGENTA) : Dialog(context) {

    private var listener : ColorPickerDialog.OnColorSelectedListener? = null

    fun setListener(listener: OnColorSelectedListener) {
        this.listener = listener
    }

    interface OnColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_hsl_colorpicker)

        findViewById<HSLColorPicker>(R.id.colorPicker)!!.setColor(color)
        findViewById<HSLColorPicker>(R.id.colorPicker)!!.setColorSelectionListener(object : SimpleColorSelectionListener() {
            override fun onColorSelected(color: Int) {
                this@ColorPickerDialog.color = color
            }
        })
        findViewById<TextView>(R.id.finishBtn)!!.setOnClickListener {
            listener?.let {
                it.onColorSelected(this.color)
                dismiss()
            } ?: throw RuntimeException("Please pass in a onColorSelectedListener")
        }
        findViewById<TextView>(R.id.cancelBtn)!!.setOnClickListener {
            dismiss()
        }
    }

}
