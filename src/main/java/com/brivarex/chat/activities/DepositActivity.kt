/*
 * Runs a deposit screen where typing into the amount field updates a formatted amount label and
 * recolors the pay button. Preset taps write into the same field, so they go through the same text
 * watcher path. All clicks are routed through one onClick dispatcher. The pay action only shows a
 * toast.
 */
package com.brivarex.chat.activities

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.brivarex.chat.R
import java.text.NumberFormat

class DepositActivity : BaseActivity(), View.OnClickListener {
    override fun setupViews() {
        findViewById<EditText>(R.id.amountField).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // An empty field shows "0.0". Otherwise the digits are parsed as a Long and
                // formatted with the default locale's grouping, so "20000" becomes "20,000" in a
                // US locale. Because the threshold check short-circuits on isEmpty, empty text is
                // never parsed as an Int.
                if (s.isEmpty()) findViewById<TextView>(R.id.amount).text = "0.0" else
                    findViewById<TextView>(R.id.amount).text = NumberFormat.getInstance().format(s.toString().toLong())
                // Amounts below 5000 cannot be paid
                if (s.isEmpty() || s.toString().toInt() < 5000)
                    disablePayButton()
                else enablePayButton()

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // Each view registers the activity itself, so every click lands in onClick and is told
        // apart by view id.
        findViewById<ImageView>(R.id.backBtn).setOnClickListener(this)
        findViewById<TextView>(R.id.amount).setOnClickListener(this)
        findViewById<Button>(R.id.payBtn).setOnClickListener(this)
        findViewById<TextView>(R.id.pre5000).setOnClickListener(this)
        findViewById<TextView>(R.id.pre10000).setOnClickListener(this)
        findViewById<TextView>(R.id.pre20000).setOnClickListener(this)
        findViewById<TextView>(R.id.pre30000).setOnClickListener(this)
        findViewById<TextView>(R.id.pre50000).setOnClickListener(this)

    }

    /**
     * This screen reads no intent extras.
     */
    override fun readExtras() {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_deposit
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backBtn -> finish()
            R.id.amount -> {
                // Tapping the displayed amount forwards a click to the input field.
                findViewById<EditText>(R.id.amountField).performClick()
            }
            // Each preset only sets the field's text. The watcher then updates the label and the
            // button state, so a preset of 5000 or more shows the enabled look.
            R.id.pre5000 -> findViewById<EditText>(R.id.amountField).setText(5000.toString())
            R.id.pre10000 -> findViewById<EditText>(R.id.amountField).setText(10000.toString())
            R.id.pre20000 -> findViewById<EditText>(R.id.amountField).setText(20000.toString())
            R.id.pre30000 -> findViewById<EditText>(R.id.amountField).setText(30000.toString())
            R.id.pre50000 -> findViewById<EditText>(R.id.amountField).setText(50000.toString())
            // The button's look comes from enablePayButton and disablePayButton, but its click
            // always reaches this branch whatever the current amount.
            R.id.payBtn ->
                Toast.makeText(this, "No Payment method yet!", Toast.LENGTH_SHORT).show()


        }
    }

    /**
     * Only the text color and background change here. The button's enabled flag is left untouched.
     */
    private fun enablePayButton() {
        findViewById<Button>(R.id.payBtn).setTextColor(Color.WHITE)
        // enabled pay button background
        findViewById<Button>(R.id.payBtn).setBackgroundResource(2131233588)
    }

    private fun disablePayButton() {
        findViewById<Button>(R.id.payBtn).setTextColor(Color.GRAY)
        // disabled pay button background
        findViewById<Button>(R.id.payBtn).setBackgroundResource(2131233587)
    }

}
