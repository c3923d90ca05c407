/*
 * A four-digit keypad that either checks an entry against desiredPasscode or sets a new passcode
 * typed twice. A digit tap goes through appendDigit, which shows the digit, masks it 300 ms later
 * and then runs validateInput. Backspace runs validateInput at once. validateInput shows messages
 * and the save button, and uses prevLength to spot a step back from four digits. dismiss hides the
 * view and passes the entry to passcodeConfirmListener.
 */
package com.brivarex.chat.helpers.customviews

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brivarex.chat.R
import com.brivarex.chat.helpers.AnimatorEndListener

class PasscodeView : FrameLayout, View.OnClickListener{

    /**
     * The digits typed so far, from zero to four characters; the on-screen slots follow its
     * length.
     */
    private var passcode = ""
    /**
     * In set mode this holds the first full entry, kept after the slots are cleared; it stays
     * empty until then, which is how validateInput tells the first entry from the second.
     */
    private var confirmPasscode = ""
    /**
     * Counts digit taps, and each delayed mask captures its own value. Taps at 0 and 100 ms get
     * values 1 and 2, so only the second runnable validates.
     */
    private var pendingTap = 0
    /**
     * The latest save-button animation, kept so that the fade-out can cancel a fade-in that is
     * still running.
     */
    var animator: ViewPropertyAnimator? = null
    var passcodeConfirmListener:PasscodeConfirmListener? = null
    /**
     * The passcode length at the end of the last validateInput, used to detect a backspace from
     * four digits to three.
     */
    var prevLength:Int = 0
    /**
     * When false, dismiss hides the view and calls the listener at once, with no key animation.
     */
    var shouldAnimate = true
    /**
     * With validate set, the entry is checked against desiredPasscode; the title follows the mode.
     */
    var validate = false
        set(value) {
            field = value
            findViewById<TextView>(R.id.title)?.setText(if (value) R.string.enter_passcode else R.string.set_new_passcode)
        }
    /**
     * Read only in validate mode, once four digits are entered.
     */
    var desiredPasscode = ""

    /**
     * Notified after the view is hidden, with the entered digits.
     */
    interface PasscodeConfirmListener {
        fun onPasscodeConfirmed(passcode: String)
    }

    /**
     * Inflates the keypad layout into this frame and routes the ten digit keys, backspace and save
     * to onClick. Each id must be in the layout, or the non-null assertion throws.
     */
    constructor(context: Context,attributeSet: AttributeSet?):super(context, attributeSet){
        var view = LayoutInflater.from(context).inflate(R.layout.passcode_screen,this,false)
        addView(view)
        findViewById<TextView>(R.id.btn1)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn2)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn3)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn4)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn5)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn6)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn7)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn8)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn9)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn0)!!.setOnClickListener(this)
        findViewById<ImageView>(R.id.backspace)!!.setOnClickListener(this)
        findViewById<ImageView>(R.id.saveBtn)!!.setOnClickListener(this)
        // validate is false until the owner sets it, which updates the title again.
        if(!validate){
            var t = findViewById<TextView>(R.id.title)!!
            t.setText(context.getString(R.string.set_new_passcode))
        }
    }

    /**
     * The same setup as the attribute constructor, for views built in code.
     */
    constructor(context: Context):super(context){
        var view = LayoutInflater.from(context).inflate(R.layout.passcode_screen,this,false)
        addView(view)
        findViewById<TextView>(R.id.btn1)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn2)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn3)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn4)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn5)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn6)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn7)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn8)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn9)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.btn0)!!.setOnClickListener(this)
        findViewById<ImageView>(R.id.backspace)!!.setOnClickListener(this)
        findViewById<ImageView>(R.id.saveBtn)!!.setOnClickListener(this)
        if(!validate){
            var t = findViewById<TextView>(R.id.title)!!
            t.setText(context.getString(R.string.set_new_passcode))
        }

    }

    /**
     * Maps each key to its digit; taps on other views match no branch and do nothing.
     */
    override fun onClick(v: View) {
        when(v.id){
            R.id.btn0 ->{
                appendDigit(0)
            }
            R.id.btn1 ->{
                appendDigit(1)
            }
            R.id.btn2 ->{
                appendDigit(2)
            }
            R.id.btn3 ->{
                appendDigit(3)
            }
            R.id.btn4 ->{
                appendDigit(4)
            }
            R.id.btn5 ->{
                appendDigit(5)
            }
            R.id.btn6 ->{
                appendDigit(6)
            }
            R.id.btn7 ->{
                appendDigit(7)
            }
            R.id.btn8 ->{
                appendDigit(8)
            }
            R.id.btn9 ->{
                appendDigit(9)
            }
            R.id.backspace ->{
                deleteDigit()
            }
            R.id.saveBtn ->{
                // Saves only a confirmed entry; the hidden button still takes taps before that.
                if(passcode.length != 4 || passcode != confirmPasscode) return
                dismiss()
            }

        }
    }


    /**
     * Taps beyond four digits are ignored. With passcode "12", a tap on 7 makes it "127" and slot
     * three shows 7. 300 ms later the slot turns to ●, and validation runs if the entry has not
     * changed by then.
     */
    private fun appendDigit(i: Int){
        if(passcode.length < 4){
            passcode += "$i"
            var v:TextView? = null
            when(passcode.length){
                1 ->{
                    v = findViewById<TextView>(R.id.digit1)
                }
                2 ->{
                    v = findViewById<TextView>(R.id.digit2)

                }
                3 ->{
                    v = findViewById<TextView>(R.id.digit3)

                }
                4 ->{
                    v = findViewById<TextView>(R.id.digit4)
                }
            }
            v?.setText("$i")
            // d keeps the slot filled by this tap, so the mask lands there even if passcode
            // grows within the 300 ms.
            val d = v
            // This snapshot is checked in the runnable. If 5 is typed and then backspaced within
            // 300 ms, passcode no longer starts with p, so the cleared slot keeps its _.
            val p = passcode
            val tap = ++pendingTap
            // Mask the digit shortly after showing it
            postDelayed(object: Runnable{
                override fun run() {
                    // Only while the digit is still entered; only the latest tap validates.
                    if(!passcode.startsWith(p)) return
                    d?.setText("●")
                    if(tap != pendingTap || passcode != p) return
                    validateInput()
                }
            },300)
        }
    }

    /**
     * Runs after each settled digit and after each backspace. It acts on a full four-digit entry
     * or on a drop from four digits to three; otherwise it only records the length.
     */
    private fun validateInput(){
        if(validate){
            if(passcode.length == 4){
                if(passcode == desiredPasscode){
                    dismiss()
                }else{
                    // A wrong entry clears all four slots at once, so the next digit starts a
                    // fresh attempt while the wrong-passcode message stays shown.
                    clearDigits()
                    var wrongPasscode = findViewById<TextView>(R.id.wrongPasscode)!!
                    wrongPasscode.visibility = VISIBLE
                }
            }else if(prevLength == 4 && passcode.length == 3){
                var wrongPasscode = findViewById<TextView>(R.id.wrongPasscode)!!
                wrongPasscode.visibility = GONE
            }
        }else{
            // In set mode the first full entry is stored and the slots are cleared for re-entry;
            // the second full entry is compared with it.
            if(passcode.length == 4){
                // Made visible on every full entry. resetView leaves the button transparent and
                // turned 270 degrees, so it only appears once the match animation below brings
                // alpha to 1 and rotation to 0.
                findViewById<ImageView>(R.id.saveBtn)!!.visibility = VISIBLE
                if(confirmPasscode.isEmpty()){
                    confirmPasscode = passcode
                    findViewById<TextView>(R.id.confirmPasscodeTV)!!.setTextColor(Color.BLACK)
                    findViewById<TextView>(R.id.confirmPasscodeTV)!!.visibility = VISIBLE
                    findViewById<TextView>(R.id.confirmPasscodeTV)!!.setText(context.getString(R.string.confirm_passcode))
                    clearDigits()
                }else{
                    if(confirmPasscode == passcode){
                        findViewById<TextView>(R.id.confirmPasscodeTV)!!.setTextColor(ContextCompat.getColor(context, R.color.green500))
                        findViewById<TextView>(R.id.confirmPasscodeTV)!!.setText(context.getString(R.string.they_match))
                        findViewById<TextView>(R.id.confirmPasscodeTV)!!.visibility = VISIBLE
                        // setListener(null) clears the end listener that an earlier fade-out left
                        // on this button's animator; otherwise that listener would set the button
                        // GONE when this fade-in ends.
                        animator = findViewById<ImageView>(R.id.saveBtn)!!.animate().alpha(1f).rotation(0f).setListener(null)
                    }else{
                        findViewById<TextView>(R.id.confirmPasscodeTV)!!.setTextColor(ContextCompat.getColor(context, R.color.red200))
                        findViewById<TextView>(R.id.confirmPasscodeTV)!!.setText(context.getString(R.string.passcode_do_not_match))
                        findViewById<TextView>(R.id.confirmPasscodeTV)!!.visibility = VISIBLE
                    }
                }
            }else if(prevLength == 4 && passcode.length == 3){
                var wrongPasscode = findViewById<TextView>(R.id.confirmPasscodeTV)!!
                wrongPasscode.visibility = GONE
                animator?.cancel()
                animator = findViewById<ImageView>(R.id.saveBtn)!!.animate().alpha(0f).rotation(270f).setListener(object: AnimatorEndListener(){
                    override fun onAnimationEnd(animator: Animator) {
                        findViewById<ImageView>(R.id.saveBtn)!!.visibility = GONE
                    }
                })
            }
        }
        prevLength  = passcode.length

    }



    /**
     * Empties the entry and shows _ in every slot; confirmPasscode and prevLength are left
     * unchanged.
     */
    private fun clearDigits(){
        passcode = ""
        findViewById<TextView>(R.id.digit1)!!.setText("_")
        findViewById<TextView>(R.id.digit2)!!.setText("_")
        findViewById<TextView>(R.id.digit3)!!.setText("_")
        findViewById<TextView>(R.id.digit4)!!.setText("_")
    }


    /**
     * Blanks the last digit's slot, drops that digit and validates at once, without the delay that
     * digits get. From "1234", slot four shows _, passcode becomes "123", and validateInput sees
     * the step from four digits to three.
     */
    private fun deleteDigit(){
        if(passcode.isNotEmpty()){
            when(passcode.length){
                1 ->{
                    findViewById<TextView>(R.id.digit1)!!.setText("_")
                }
                2 -> {
                    findViewById<TextView>(R.id.digit2)!!.setText("_")
                }
                3 ->{
                    findViewById<TextView>(R.id.digit3)!!.setText("_")
                }
                4 ->{
                    findViewById<TextView>(R.id.digit4)!!.setText("_")
                }
            }
            // The range ends at length-2, which cuts one character; for a single digit the range
            // is 0..-1, which yields an empty string.
            passcode = passcode.substring(0..passcode.length-2)
            validateInput()
        }
    }

    /**
     * When animated, the eleven keys shrink and fade 50 ms apart, in the order 1, 2, 3, 6, 5, 4,
     * 7, 8, 9, backspace, 0. The last key starts at 500 ms and the whole view fades from 550 ms.
     * The listener runs after the view is GONE and receives passcode unchanged.
     */
    private fun dismiss(){
        if(shouldAnimate){
            for(i:Int in 0..10){
                val v:View? = when(i){
                    0 ->{
                        findViewById<TextView>(R.id.btn1)
                    }
                    1 ->{
                        findViewById<TextView>(R.id.btn2)
                    }
                    2 ->{
                        findViewById<TextView>(R.id.btn3)
                    }
                    3 ->{
                        findViewById<TextView>(R.id.btn6)
                    }
                    4 ->{
                        findViewById<TextView>(R.id.btn5)
                    }
                    5 ->{
                        findViewById<TextView>(R.id.btn4)
                    }
                    6 ->{
                        findViewById<TextView>(R.id.btn7)
                    }
                    7 ->{
                        findViewById<TextView>(R.id.btn8)
                    }
                    8 ->{
                        findViewById<TextView>(R.id.btn9)
                    }
                    9 ->{
                        findViewById<ImageView>(R.id.backspace)
                    }
                    10 ->{
                        findViewById<TextView>(R.id.btn0)
                    }
                    else -> null
                }
                v!!.animate().alpha(0f).scaleX(0f).scaleY(0f).setStartDelay(i * 50L)
            }
            animate().alpha(0f).setStartDelay(550).setListener(object: AnimatorEndListener(){
                override fun onAnimationEnd(animator: Animator) {
                    visibility = GONE
                    passcodeConfirmListener?.onPasscodeConfirmed(passcode)
                }
            })
        }else{
            visibility = GONE
            passcodeConfirmListener?.onPasscodeConfirmed(passcode)
        }
    }

    /**
     * Empties the slots and returns the keys to full size and opacity. It also hides the save
     * button in the transparent, rotated pose that the match animation starts from, and hides both
     * status texts.
     */
    fun resetView(){
        clearDigits()
        for(i:Int in 0..10){
            val v:View? = when(i){
                0 ->{
                    findViewById<TextView>(R.id.btn1)
                }
                1 ->{
                    findViewById<TextView>(R.id.btn2)
                }
                2 ->{
                    findViewById<TextView>(R.id.btn3)
                }
                3 ->{
                    findViewById<TextView>(R.id.btn6)
                }
                4 ->{
                    findViewById<TextView>(R.id.btn5)
                }
                5 ->{
                    findViewById<TextView>(R.id.btn4)
                }
                6 ->{
                    findViewById<TextView>(R.id.btn7)
                }
                7 ->{
                    findViewById<TextView>(R.id.btn8)
                }
                8 ->{
                    findViewById<TextView>(R.id.btn9)
                }
                9 ->{
                    findViewById<ImageView>(R.id.backspace)
                }
                10 ->{
                    findViewById<TextView>(R.id.btn0)
                }
                else -> null
            }
            v!!.alpha= 1f
            v!!.scaleX = 1f
            v!!.scaleY = 1f
        }
        findViewById<ImageView>(R.id.saveBtn)!!.rotation = 270f
        findViewById<ImageView>(R.id.saveBtn)!!.alpha = 0f
        findViewById<ImageView>(R.id.saveBtn)!!.visibility = GONE
        findViewById<TextView>(R.id.wrongPasscode)!!.visibility = GONE
        findViewById<TextView>(R.id.confirmPasscodeTV)!!.visibility = GONE
    }



}
