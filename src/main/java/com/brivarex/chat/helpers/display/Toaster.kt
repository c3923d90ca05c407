/*
 * Shows a long-lasting toast with a custom view: a centred text view inside a rounded, coloured
 * linear layout placed above the bottom of the screen. All the logic sits in the companion object,
 * so callers use it without an instance. The caller passes a status from 1 to 5, which picks the
 * colour resources. Sizes given in dp are turned into pixels against the context's display metrics
 * before they are used for padding, margins and the vertical offset.
 */
package com.brivarex.chat.helpers.display

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

class Toaster {

    companion object ToastPresenter {
        // the status of error messages, the one every failure toast passes
        const val ERROR = 3

        // shared across calls: an unknown status keeps the previous text colour
        private var textColor: Int = 0
        fun show(context: Context, msg: String, status: Int) {
            val layout = LinearLayout(context)
            val tv = TextView(context)

            // the status selects the background and text colours
            when (status) {
                1 -> {
                    textColor = ContextCompat.getColor(context, 2131100126)
                    val backgroundColor = ContextCompat.getColor(context, 2131100117)
                    layout.background = createBackground(backgroundColor)
                }
                2 -> {
                    textColor = ContextCompat.getColor(context, 2131099681)
                    val backgroundColor = ContextCompat.getColor(context, 2131100118)
                    layout.background = createBackground(backgroundColor)
                }

                3 -> {
                    textColor = ContextCompat.getColor(context, 2131100126)
                    val backgroundColor = ContextCompat.getColor(context, 2131100115)
                    layout.background = createBackground(backgroundColor)
                }
                4 -> {
                    textColor = ContextCompat.getColor(context, 2131100126)
                    val backgroundColor = ContextCompat.getColor(context, 2131100116)
                    layout.background = createBackground(backgroundColor)
                }
                5 -> {
                    textColor = ContextCompat.getColor(context, 2131099681)
                    val backgroundColor = ContextCompat.getColor(context, 2131100114)
                    layout.background = createBackground(backgroundColor)
                }

            }

            // A status outside 1 to 5 matches no branch, so the layout gets no background drawable
            // at all.
            layout.setPadding(dpToPx(context, 10),
                    dpToPx(context, 5),
                    dpToPx(context, 10),
                    dpToPx(context, 5))

            val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // These margins are set on layout params that no parent has yet, so they only matter
            // if whatever hosts the toast view honours them.
            params.setMargins(dpToPx(context, 10), dpToPx(context, 10), dpToPx(context, 10), dpToPx(context, 10))
            layout.layoutParams = params

            tv.setTextColor(textColor)
            // The single-argument setTextSize takes scaled pixels, so the text follows the user's
            // font scale.
            tv.setTextSize(14f)
            tv.gravity = Gravity.CENTER
            tv.text = msg

            layout.addView(tv)

            val toast = Toast(context)
            toast.view = layout
            toast.duration = Toast.LENGTH_LONG
            // The toast is anchored at the bottom with a 70 dp upward offset, so it appears above
            // the bottom edge of the screen.
            toast.setGravity(Gravity.BOTTOM, 0, dpToPx(context, 70))
            toast.show()
        }

        private fun createBackground(backgroundColor: Int): GradientDrawable {
            val shape = GradientDrawable()
            shape.shape = GradientDrawable.RECTANGLE
            // The corner radius is in raw pixels, unlike the padding and margins, which are
            // converted from dp.
            shape.cornerRadius = 5f
            shape.setColor(backgroundColor)
            return shape
        }

        private fun dpToPx(context: Context, dp: Int): Int {
            val r = context.resources
            // toInt truncates, so at density 1.5 a 10 dp value gives 15 px and a 5 dp value gives
            // 7 px.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics).toInt()
        }


    }

}
