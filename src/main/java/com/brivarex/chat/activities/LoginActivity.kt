/*
 * Runs the whole login flow in one container, swapping fragments in response to the AuthNavigator
 * callbacks, starting from LastNameFragment. Google sign-in runs as a chain: startGoogleSignIn
 * launches the sign-in intent, onActivityResult passes the result to handleSignInResult, and
 * loginWithGoogleToken checks the token through the view model and then routes the user onward.
 * The loading dialog, accountName, the reusable GoogleApiClient and the pending disposable are
 * shared across these steps. Back presses go first to the fragment in the container, then to the
 * fragment back stack.
 */
package com.brivarex.chat.activities

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.fragments.login.AccountInputFragment
import com.brivarex.chat.fragments.login.LastNameFragment
import com.brivarex.chat.fragments.login.ProfileEditFragment
import com.brivarex.chat.fragments.login.VerificationCodeFragment
import com.brivarex.chat.fragments.login.WelcomeFragment
import com.brivarex.chat.helpers.dialogs.LoadingDialog
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.persistence.AuthNavigator
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.AuthViewModel
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.disposables.Disposable
import timber.log.Timber

class LoginActivity : BaseActivity(), AuthNavigator, GoogleApiClient.OnConnectionFailedListener {

    override fun getLayoutId(): Int = R.layout.routes_activity

    private lateinit var viewModel: AuthViewModel

    /**
     * Links the launched sign-in intent to its result in onActivityResult; results with any other
     * request code only reach super.
     */
    private val signInRequestCode = 9001
    /**
     * Every fragment is placed under this one tag, so findFragmentByTag in onBackPressed returns
     * whichever fragment last replaced the container.
     */
    private val fragmentTag = "TAG_FRAGMENT"

    /**
     * Lazy, so the dialog is built on first use once the activity exists; startGoogleSignIn,
     * handleSignInResult and loginWithGoogleToken all show or dismiss this same instance.
     */
    private val loadingDialog by lazy { LoadingDialog(this) }


    override fun readExtras() {
        val app = (application as App)
        // Must be assigned here, before any navigation can reach loginWithGoogleToken, because the
        // lateinit property throws if read unset.
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(app)).get(AuthViewModel::class.java)
        app.diComponent.inject(this)

        setLightStatusBar()
    }

    override fun setupViews() {
        // Not added to the back stack, so this is the root screen, and a back press here falls
        // through to super.onBackPressed.
        supportFragmentManager.beginTransaction().replace(R.id.container, LastNameFragment.newInstance(), fragmentTag).commit()
    }

    private fun replaceFragment(f: Fragment) {
        // The four animations are enter, exit, pop-enter and pop-exit; each screen is pushed onto
        // the back stack so onBackPressed can pop back to the previous one.
        supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_out_right, R.anim.slide_in_left).replace(R.id.container, f, fragmentTag).addToBackStack(fragmentTag).commit()
    }


    @TargetApi(Build.VERSION_CODES.M)
    private fun setLightStatusBar() {
        // Dark status bar icons on a light background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            // Assignment replaces any other systemUiVisibility flags rather than adding this one
            // to them.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }


    /**
     * Filled by startGoogleSignIn and later passed to ProfileEditFragment for first-time Google
     * accounts; stays empty until a Google sign-in starts.
     */
    var accountName: String = ""
        private set


    private var googleApiClient: GoogleApiClient? = null

    override fun startGoogleSignIn(name: String) {
        accountName = name

        if (!loadingDialog.isShowing) loadingDialog.show()

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        // Built once and reused on later attempts; enableAutoManage ties the connection to this
        // activity and sends failures to onConnectionFailed.
        if (googleApiClient == null) googleApiClient = GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build()

        val signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient)
        startActivityForResult(signInIntent, signInRequestCode)

    }


    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Toaster.show(this, getString(R.string.google_authentication_failed), 3)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == signInRequestCode) {
            // data may be null here; the call then returns null, which handleSignInResult treats
            // as a failed sign-in.
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            handleSignInResult(result)
        }
    }

    private fun handleSignInResult(result: GoogleSignInResult?) {
        // Logs only the success flag, not any account data.
        Timber.d("SignInResult: %s", result?.isSuccess)

        // A null result or a failed one both take the else branch.
        if (result?.isSuccess == true) {
            val acct = result.signInAccount!!
            val idToken = acct.idToken
            // The backend check runs only when the account carries an ID token, which the options
            // above request.
            if (idToken != null) loginWithGoogleToken(idToken)

            Timber.d("GoogleIdToken received: %s", idToken != null)
        } else {
            // Sign-in failed
            loadingDialog.dismiss()
            Toaster.show(this, getString(R.string.google_authentication_failed), 3)
        }
    }


    @SuppressLint("CheckResult")
    private fun loginWithGoogleToken(token: String) {
        KeyboardHelper().hideKeyboard(this)
        // Kept in a field so onDestroy can dispose the call if the activity closes before it
        // finishes.
        disposable = viewModel.verifyGoogleToken(token).ioMainSingle()
                .doFinally { loadingDialog.dismiss() }
                .doOnSubscribe { loadingDialog.show() }
                .subscribe({
                    FirebaseAnalytics.getInstance(this).run {
                        val params = Bundle()
                        params.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "google_login")
                        logEvent(FirebaseAnalytics.Event.SIGN_UP, params)
                    }
                    // True sends a new Google user to profile editing in "google" mode; false or a
                    // null response goes straight to MainActivity.
                    if (it?.isFirst == true) {
                        showModeFragment("google", accountName)
                    } else
                        openMainActivity()
                }, {
                    Toaster.show(this, getString(R.string.failed_login_by_google), 3)
                    Timber.e(it, getString(R.string.failed_login_by_google))
                    it.printStackTrace()
                })
    }

    override fun onPause() {
        super.onPause()
        // The client is disconnected but not cleared, so the next startGoogleSignIn reuses this
        // same object.
        googleApiClient?.run {
            if (isConnected) {
                stopAutoManage(this@LoginActivity)
                this.disconnect()
            }
        }
    }


    override fun showNameFragment(name: String) = replaceFragment(WelcomeFragment.newInstance(name))
    override fun showModeFragment(currentMode: String, name: String) = replaceFragment(ProfileEditFragment.newInstance(currentMode, name))
    override fun showVerificationFragment(phoneNumber: String, mode: String, name: String, countryCode: String?) = replaceFragment(VerificationCodeFragment.newInstance(phoneNumber, mode, name = name, countryCode = countryCode))
    override fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun showAuthFragment(state: String, phoneOrEmail: String?, name: String) {
        // Any state other than "email" or "phone" matches no branch and leaves the current screen
        // in place.
        when (state) {
            "email" -> replaceFragment(AccountInputFragment.newInstance("email", name = name))
            "phone" -> replaceFragment(AccountInputFragment.newInstance("phone", name = name))
        }
    }

    override fun openFriendFinder() {
        startActivity(Intent(this, FriendFinderActivity::class.java))
        finish()
    }


    private var disposable: Disposable? = null
    /**
     * Disposing first stops the subscriber from navigating or touching the dialog after the
     * activity is gone.
     */
    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }


    override fun onBackPressed() {
        // Let the current fragment consume the back press first
        if (supportFragmentManager.findFragmentByTag(fragmentTag) is BaseFragment) {
            val f = supportFragmentManager.findFragmentByTag(fragmentTag) as BaseFragment
            if (f.shouldHandleBack()) return
        }

        try {
            with(supportFragmentManager) {
                // For example, after LastName, then Welcome, then AccountInput, the count is 2, so
                // back returns to Welcome; on the root screen the count is 0 and the default back
                // action runs.
                if (backStackEntryCount > 0)
                    popBackStack()
                else
                    super.onBackPressed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
