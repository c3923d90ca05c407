package com.brivarex.chat.activities

import com.brivarex.chat.R
import com.brivarex.chat.helpers.customviews.PasscodeView
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_passcode.*

class PasscodeActivity : BaseActivity(), PasscodeView.PasscodeConfirmListener {

    override fun getLayoutId(): Int {
        return R.layout.activity_passcode
    }

    override fun setupViews() {
        // The passcode the settings page sets: asked for only while it is turned on there.
        val savedPasscode = if (Hawk.get("passcode_enabled", false)) Hawk.get("passcode_value", "") else ""

        // An empty stored value means no passcode exists yet: the view accepts a new one instead
        // of checking against a saved one.
        if(savedPasscode.isEmpty()){
            passcodeView.validate = false
        } else {
            passcodeView.validate = true
            passcodeView.desiredPasscode = savedPasscode
        }

        passcodeView.passcodeConfirmListener = this
    }

    // Stored under the keys read in setupViews, so later launches validate against it; the
    // confirmed lock closes, uncovering the app.
    override fun onPasscodeConfirmed(passcode: String) {
        Hawk.put("passcode_enabled", true)
        Hawk.put("passcode_value", passcode)
        finish()
    }

    // Back leaves the app with the lock still over it; only the right code uncovers the chats.
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    override fun readExtras() {
    }


}
