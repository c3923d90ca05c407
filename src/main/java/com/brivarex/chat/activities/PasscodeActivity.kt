package com.brivarex.chat.activities

import com.brivarex.chat.R
import com.brivarex.chat.helpers.customviews.PasscodeView
import com.b.a.a.a_2
import kotlinx.android.synthetic.main.activity_passcode.*

class PasscodeActivity : BaseActivity(), PasscodeView.PasscodeConfirmListener {

    override fun getLayoutId(): Int {
        return R.layout.activity_passcode
    }

    override fun setupViews() {
        val savedPasscode = a_2.a("passcode", "")

        // An empty stored value means no passcode exists yet: the view accepts a new one instead
        // of checking against a saved one.
        if(savedPasscode.isEmpty()){
            passcodeView.validate = false
        } else {
            passcodeView.validate = true
            passcodeView.setDesiredPasscode(savedPasscode)
        }

        passcodeView.passcodeConfirmListener = this
    }

    // Stored under the same key read in setupViews, so later launches validate against it.
    override fun onPasscodeConfirmed(passcode: String) {
        a_2.b("passcode", passcode)
    }

    override fun readExtras() {
    }


}
