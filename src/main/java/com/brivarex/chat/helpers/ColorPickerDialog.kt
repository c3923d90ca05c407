package com.brivarex.chat.helpers

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Window
import android.widget.TextView
import com.brivarex.chat.R
import com.brivarex.chat.ResourceIds
import com.madrapps.pikolo.HSLColorPicker

class ColorPickerDialog(context: Context, var color: Int = Color.MAGENTA) : Dialog(context) {

    var listener : ColorPickerDialog.OnColorSelectedListener? = null

    interface OnColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_hsl_colorpicker)

        findViewById<HSLColorPicker>(ResourceIds.ViewIds.colorPicker).setColor(color)
        // Only the latest picked color is kept here. Nothing is delivered until finish is pressed.
        findViewById<HSLColorPicker>(ResourceIds.ViewIds.colorPicker).setColorSelectionListener(object : com.madrapps.pikolo.b.b_2() {
            override fun a(color: Int) {
                this@ColorPickerDialog.color = color
            }
        })
        // Without a listener, pressing finish throws and the dialog is not dismissed.
        findViewById<TextView>(ResourceIds.ViewIds.finishBtn).setOnClickListener {
            listener?.let {
                it.onColorSelected(this.color)
                dismiss()
            } ?: throw RuntimeException("Please pass in a onColorSelectedListener")
        }
        // Cancel closes the dialog without reporting the color.
        findViewById<TextView>(ResourceIds.ViewIds.cancelBtn).setOnClickListener {
            dismiss()
        }
    }

}
