/*
 * Drives the passcode settings screen: a switch backed by the Hawk key passcode_enabled, a panel
 * shown only while that switch is on, and a PasscodeView for entering a new code. On creation the
 * stored flag decides whether the panel starts visible and whether the view gets the stored
 * passcode_value. Tapping the enable card flips the switch and, when turning it on, clicks the
 * set-passcode card, which fades the PasscodeView in. The passcodeVisible flag ties that entry
 * mode to the back-key listener, which fades the view out, and to onPasscodeConfirmed, which
 * stores the code.
 */
package com.brivarex.chat.fragments.setting

import android.animation.Animator
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.AnimatorEndListener
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.customviews.PasscodeView
import com.orhanobut.hawk.Hawk
import javax.inject.Inject

class PasscodeFragment : BaseFragment(), PasscodeView.PasscodeConfirmListener {

    @Inject
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>

    /**
     * True while the PasscodeView is open for entry from the set-passcode card; the back-key
     * listener reads it, and it is cleared after the fade-out ends or when a code is confirmed.
     */
    var passcodeVisible = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (context!!.applicationContext as App).diComponent.inject(this)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_passcode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view!!.findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }


        view!!.findViewById<TextView>(R.id.tvTitle).setText(R.string.passcode)
        view!!.findViewById<PasscodeView>(R.id.passcodeView).passcodeConfirmListener = this

        if (Hawk.get("passcode_enabled", false)) {
            var passcode = Hawk.get("passcode_value", "")
            view!!.findViewById<PasscodeView>(R.id.passcodeView).apply {
                alpha = 1f
                // In this state the view gets the stored code and validate is true; the
                // set-passcode handler turns validate off before it shows the view for a new
                // entry.
                desiredPasscode = passcode
                validate = true
            }
            view!!.findViewById<PasscodeView>(R.id.passcodeView).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.passcodeWrapper).visibility = View.VISIBLE
            view!!.findViewById<Switch>(R.id.passcodeSwitch).isChecked = true

        } else {
            view!!.findViewById<LinearLayout>(R.id.passcodeWrapper).visibility = View.GONE
            view!!.findViewById<Switch>(R.id.passcodeSwitch).isChecked = false

        }

        view!!.findViewById<CardView>(R.id.enablePasscodeBtn).setOnClickListener {

            // The switch is toggled first, so the check below reads its new state.
            view!!.findViewById<Switch>(R.id.passcodeSwitch).toggle()

            if (view!!.findViewById<Switch>(R.id.passcodeSwitch).isChecked) {
                view!!.findViewById<LinearLayout>(R.id.passcodeWrapper).visibility = View.VISIBLE

                // Reuses the set-passcode click handler, so turning the switch on goes straight
                // into entering a code.
                view!!.findViewById<CardView>(R.id.setPasscodeBtn).performClick()

            } else {
                // Turning the switch off writes false at once, and passcode_value is left in
                // storage unchanged.
                Hawk.put("passcode_enabled", false)

                view!!.findViewById<LinearLayout>(R.id.passcodeWrapper).visibility = View.GONE
            }
        }

        view!!.findViewById<CardView>(R.id.setPasscodeBtn).setOnClickListener {

            passcodeVisible = true
            view!!.findViewById<PasscodeView>(R.id.passcodeView).validate = false
            view!!.findViewById<PasscodeView>(R.id.passcodeView).visibility = View.VISIBLE
            view!!.findViewById<PasscodeView>(R.id.passcodeView).animate()
                .alpha(1.0f)
                .setListener(null)
        }

        // The root view must be focusable and focused for setOnKeyListener to receive the back
        // key.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        // Back is consumed (true) only while entry mode is on, so the first back press hides the
        // PasscodeView and later ones fall through to normal back handling.
        view.setOnKeyListener { v, keyCode, event ->

            if (keyCode == KeyEvent.KEYCODE_BACK && passcodeVisible) {
                view!!.findViewById<PasscodeView>(R.id.passcodeView).animate()
                    .alpha(0.0f)
                    .setListener(object : AnimatorEndListener() {
                        override fun onAnimationEnd(animation: Animator) {
                            view!!.findViewById<PasscodeView>(R.id.passcodeView)?.visibility = View.GONE
                            // The flag is cleared only when the fade ends, so a back press during
                            // the fade is consumed again and starts another fade.
                            passcodeVisible = false
                        }
                    })
                true
            }
            else
                false

        }

    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * passcode_enabled gets the switch state rather than a constant true, and this is the only
     * place it can get true. Switching on and then backing out without confirming never calls
     * Hawk.put for it.
     */
    override fun onPasscodeConfirmed(passcode: String) {
        Hawk.put("passcode_enabled", view!!.findViewById<Switch>(R.id.passcodeSwitch).isChecked)
        Hawk.put("passcode_value", passcode)
        // Clears the entered code from the view after both values are stored.
        view!!.findViewById<PasscodeView>(R.id.passcodeView).resetView()
        passcodeVisible = false
    }


}
