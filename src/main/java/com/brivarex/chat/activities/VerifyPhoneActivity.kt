/*
 * Hosts the phone-verification sign-in steps as fragments in one container. setupViews builds the
 * AuthViewModel through AppViewModelFactory, injects the activity, swaps in the container layout
 * and places the phone-input step there with the session user's full name. The fragments then
 * drive navigation through the AuthNavigator methods. Each later step replaces the current one on
 * the back stack, and back unwinds those steps before leaving.
 */
package com.brivarex.chat.activities

import android.os.Build
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.fragments.login.AccountInputFragment
import com.brivarex.chat.fragments.login.ProfileEditFragment
import com.brivarex.chat.fragments.login.VerificationCodeFragment
import com.brivarex.chat.persistence.AuthNavigator
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.AuthViewModel
import io.reactivex.disposables.Disposable

/**
 * Only showVerificationFragment and showModeFragment navigate. The other steps do nothing
 * here.
 */
class VerifyPhoneActivity : BaseActivity(), AuthNavigator {
    override fun openMainActivity() {
    }

    override fun openFriendFinder() {
    }

    override fun showAuthFragment(state: String, phoneOrEmail: String?, name: String) {
    }

    override fun startGoogleSignIn(name: String) {
    }

    override fun showNameFragment(name: String) {
    }

    private lateinit var viewModel: AuthViewModel
    private val fragmentTag = "TAG_FRAGMENT"
    override fun getLayoutId(): Int {
        return R.layout.activity_verify_phone
    }

    override fun readExtras() {

    }

    private var disposable:Disposable? = null

    /**
     * The name argument is not passed on; the fragment gets the number, mode and country code.
     */
    override fun showVerificationFragment(phoneNumber: String, mode: String, name: String, countryCode: String?) {
        showFragment(VerificationCodeFragment.newInstance(phoneNumber, mode, true, "", countryCode))
    }

    override fun showModeFragment(currentMode: String, name: String) {
        showFragment(ProfileEditFragment.newInstance(currentMode))
    }

    override fun setupViews() {

        val app = application as App
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app)).get(AuthViewModel::class.java)
        app.diComponent.inject(this)
        hideSystemUi()
        // Replaces the layout BaseActivity inflated from getLayoutId; R.id.container, used by
        // every transaction here, belongs to this one.
        setContentView(R.layout.activity_container)

        // The first step is not added to the back stack, so back from it reaches
        // super.onBackPressed. user!! throws if the session has no user.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, AccountInputFragment.newInstance("phone", true, viewModel.userSession.user!!.fullName), fragmentTag)
            .commit()
    }

    /**
     * Sets only the light-status-bar flag, which asks for dark status icons and clears the other
     * visibility flags; the flag exists from API 23.
     */
    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 23) {
            val decorView = window.decorView
            decorView.systemUiVisibility =
                    (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
    }

    /**
     * Each step is pushed under the same tag, so popBackStack plays fade_in_back and fade_out_back
     * and restores the step before it.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.fade_in,
                        R.anim.fade_out,
                        R.anim.fade_in_back,
                        R.anim.fade_out_back
                )
                .replace(R.id.container, fragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit()
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onBackPressed() {
        try {
            val fm = supportFragmentManager
            if (fm.backStackEntryCount > 0) {
                fm.popBackStack()
            } else {
                super.onBackPressed()
            }
        } catch (ex:Exception){
            ex.printStackTrace()
        }
    }
}
