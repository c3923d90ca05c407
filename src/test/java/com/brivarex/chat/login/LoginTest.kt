/*
 * Drives the app's sign-in screens under Robolectric against the test server in TestSupport, and
 * checks both what the screens show and what the server then holds. Small extensions on
 * FragmentActivity find the current step's fragment by its tag, type into and tap its views, and
 * enter codes. login() and enterPhone() carry a test up to the contact input and the code screen,
 * and the tests go on from there. Codes are read back from the server by their full key, country
 * code first. Tests with countdowns swap RxJava's computation scheduler for a TestScheduler, which
 * the @After method undoes.
 */
package com.brivarex.chat.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.brivarex.chat.R
import com.brivarex.chat.TestSupport
import com.brivarex.chat.TestSupport.waitFor
import com.brivarex.chat.activities.FriendFinderActivity
import com.brivarex.chat.activities.IntroActivity
import com.brivarex.chat.activities.LoginActivity
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.activities.VerifyPhoneActivity
import com.brivarex.chat.fragments.login.AccountInputFragment
import com.brivarex.chat.fragments.login.ProfileEditFragment
import com.brivarex.chat.fragments.login.VerificationCodeFragment
import com.brivarex.chat.fragments.login.WelcomeFragment
import com.brivarex.chat.lists.Users
import com.brivarex.chat.network.Accounts
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.hbb20.CountryCodePicker
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import okhttp3.FormBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Intro, sign-up and login by phone, e-mail and Google, the profile step, and verifying a phone from settings. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Only reads TestSupport.server, so whatever happens on that first read happens before the
     * test body runs.
     */
    @Before
    fun startServer() {
        TestSupport.server
    }

    /**
     * Undoes setComputationSchedulerHandler from the countdown tests, so later tests get RxJava's
     * own computation scheduler again.
     */
    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    /**
     * Each sign-in step is expected under this tag. The !! throws if no fragment holds it.
     */
    private fun FragmentActivity.screen() = supportFragmentManager.findFragmentByTag("TAG_FRAGMENT")!!

    /**
     * requireView() throws if the current step has no view yet.
     */
    private fun FragmentActivity.view(id: Int): View = screen().requireView().findViewById(id)

    private fun FragmentActivity.type(id: Int, text: String) = (view(id) as EditText).setText(text)

    private fun FragmentActivity.tap(id: Int) {
        // The condition is always true, so this waitFor never times out; it is there only for what
        // waitFor does before it checks.
        view(id).performClick()
        waitFor("tap") { true }
    }

    /** Typing the last digit submits the code after half a second. */
    private fun FragmentActivity.enterCode(code: String) {
        type(R.id.codeInputView, code)
        // Moves the main looper's clock on by 500 ms, so the delayed submit runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    /** The activities started since the last look, last one first. */
    private fun started(activity: Activity): String? =
        generateSequence { shadowOf(activity).nextStartedActivity }.lastOrNull()?.component?.className

    /** Last name, then the chosen way in; ends on the contact input. */
    private fun login(way: Int): LoginActivity {
        // A fresh LoginActivity on each call, so a second login() in a test starts again from the
        // first screen.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.input_lastName, "Rahimi")
        login.tap(R.id.btn_arrowNext)
        assertTrue(login.screen() is WelcomeFragment)
        login.tap(way)
        return login
    }

    private fun enterPhone(activity: FragmentActivity, local: String) {
        // With the picker on IR, the server keys the code by 98 and then the digits as typed:
        // 9121110001 becomes 989121110001.
        activity.screen().requireView().findViewById<CountryCodePicker>(R.id.input_countryCode).setCountryForNameCode("IR")
        activity.type(R.id.input_phoneNumber, local)
        activity.tap(R.id.btn_arrowNext_phone)
    }

    @Test
    fun introSkipOrNextThroughTheSlidesLeadsToLogin() {
        val skipped = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        skipped.findViewById<View>(R.id.skipBtn).performClick()
        assertEquals(LoginActivity::class.java.name, started(skipped))
        assertTrue(skipped.isFinishing)

        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // Three taps on next move the pager from index 0 to index 3. The button text is compared
        // in upper case, so any letter case passes.
        repeat(3) { intro.findViewById<View>(R.id.nextBtn).performClick(); waitFor("slide") { true } }
        assertEquals(3, intro.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals("FINISH", intro.findViewById<TextView>(R.id.nextBtn).text.toString().uppercase())
        // started() drains the queue of started activities, so null means none of the three taps
        // started anything. The check below then sees only the finish tap.
        assertEquals(null, started(intro))
        intro.findViewById<View>(R.id.nextBtn).performClick()
        assertEquals(LoginActivity::class.java.name, started(intro))
    }

    @Test
    fun newUserSignsUpByPhoneThenProfileAndPrivacyThenFriendFinder() {
        val login = login(R.id.btn_phone)
        enterPhone(login, "9121110001")
        waitFor("code screen") { login.screen() is VerificationCodeFragment }
        login.enterCode(TestSupport.server.codeFor("989121110001")!!)
        waitFor("profile step") { login.screen() is ProfileEditFragment }

        // The name given first is offered as the first name.
        assertEquals("Rahimi", (login.view(R.id.input_name) as EditText).text.toString())
        login.type(R.id.input_lastName, "Karimi")
        login.type(R.id.input_bio, "hello")
        login.tap(R.id.btn_arrowNext)
        // The server's record of the new account. Its user and settings objects are what the app
        // saved.
        val account = TestSupport.server.accountOf("989121110001")!!
        // The save is not synchronous, so the test waits for the first name to arrive before
        // reading the other fields.
        waitFor("profile saved") { account.user.get("first_name")?.asString == "Rahimi" }
        assertEquals("Karimi", account.user.get("last_name").asString)
        assertEquals("hello", account.user.get("bio").asString)
        waitFor("privacy step") { login.view(R.id.btn_arrowNext).isEnabled }
        // searchable is the opposite of the switch's state before the click. The click flips the
        // switch, so it equals the new state: off at first gives true, and the server must then
        // hold true.
        val searchable = !(login.view(R.id.showInSearchSwitch) as Switch).isChecked
        login.view(R.id.showInSearchSwitch).performClick()
        login.tap(R.id.btn_arrowNext)
        waitFor("friend finder") { started(login) == FriendFinderActivity::class.java.name }
        assertEquals(searchable, account.settings.get("search_visibility").asBoolean)

        // The same number again is a returning user: straight to the main screen.
        val again = login(R.id.btn_phone)
        // Same number, new activity and a new code request, so the code is read from the server
        // again.
        enterPhone(again, "9121110001")
        waitFor("code screen") { again.screen() is VerificationCodeFragment }
        again.enterCode(TestSupport.server.codeFor("989121110001")!!)
        waitFor("main screen") { started(again) == MainActivity::class.java.name }
    }

    @Test
    fun profileStepKeepsTheBirthdayTheServerHas() {
        // An account with a birthday set on another device signs in here and goes through the profile step.
        val phone = Users.newPhone()
        // The other device sets a birthday on the server first. The profile step must not
        // overwrite it when it saves.
        Users.call("api/v1/user/update", FormBody.Builder().add("birthday", "631152000").build(), Users.other("Sara", phone = phone).token)
        Accounts.signIn(phone)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Called directly instead of going through the code screen; the test then expects the
        // profile step.
        login.showModeFragment("phone", "Sara")
        waitFor("profile step") { login.screen() is ProfileEditFragment }
        login.type(R.id.input_lastName, "Karimi")
        login.tap(R.id.btn_arrowNext)
        val account = TestSupport.server.accountOf(phone)!!
        waitFor("profile saved") { account.user.get("last_name")?.asString == "Karimi" }
        // Only the last name was changed in the app, so the server's birthday must come back
        // exactly as set.
        assertEquals("631152000", account.user.get("birthday").asString)
    }

    @Test
    fun invalidNumberWrongCodeWrongNumberAndResendAfterCountdown() {
        val clock = TestScheduler()
        // From here any timer the app runs on the computation scheduler moves only when the test
        // calls advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val login = login(R.id.btn_phone)
        enterPhone(login, "5551234567")
        assertEquals(login.getString(R.string.err_login_msg), (login.view(R.id.input_phoneNumber) as EditText).error)
        // An IR number that fails validation shows the error. No server log line mentions it, so
        // nothing was sent, and the step stays on the input.
        assertFalse(TestSupport.server.log.any { it.contains("5551234567") })
        assertTrue(login.screen() is AccountInputFragment)

        enterPhone(login, "09121110002")
        waitFor("code screen") { login.screen() is VerificationCodeFragment }
        // The typed leading 0 is kept in the key: 98 plus 09121110002.
        val code = TestSupport.server.codeFor("9809121110002")!!
        // Picks a code sure to differ from the real one: 222222 if the real code is 111111, else
        // 111111.
        login.enterCode(if (code == "111111") "222222" else "111111")
        waitFor("wrong code") { (login.view(R.id.codeInputView) as EditText).error != null }
        assertEquals(login.getString(R.string.code_err), (login.view(R.id.codeInputView) as EditText).error)
        assertTrue(login.screen() is VerificationCodeFragment)

        // Resend is offered only once the 45 s countdown has run out; it sends a new code.
        assertFalse(login.view(R.id.btn_noReceive).isClickable)
        clock.advanceTimeBy(45, TimeUnit.SECONDS)
        waitFor("tick") { true }
        // After 45 s the timer still shows one second left and resend stays off. One more second,
        // 46 in all, offers it.
        assertEquals("0:01", (login.view(R.id.timerText) as TextView).text.toString())
        assertFalse(login.view(R.id.btn_noReceive).isClickable)
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        waitFor("resend offered") { login.view(R.id.btn_noReceive).isClickable }
        login.tap(R.id.btn_noReceive)
        // The server may resend the same code or make a new one. Two log lines with the current
        // code, or two code lines for the number, both count.
        waitFor("new code") { TestSupport.server.log.count { it == "code for 9809121110002: " + TestSupport.server.codeFor("9809121110002") } == 2 || TestSupport.server.log.count { it.startsWith("code for 9809121110002") } == 2 }
        // The resend starts the countdown over, so the button goes back to unclickable.
        waitFor("countdown again") { !login.view(R.id.btn_noReceive).isClickable }

        login.tap(R.id.btn_wrongNumber)
        waitFor("back to the number") { login.screen() is AccountInputFragment }
    }

    @Test
    fun countdownGoesOnAfterTheUserLeftToReadTheSms() {
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = controller.get()
        login.type(R.id.input_lastName, "Rahimi")
        login.tap(R.id.btn_arrowNext)
        login.tap(R.id.btn_phone)
        enterPhone(login, "9121110006")
        waitFor("code screen") { login.screen() is VerificationCodeFragment }

        // Off to the messages app and back; the countdown still ends and offers a resend.
        controller.pause().stop()
        controller.start().resume()
        clock.advanceTimeBy(46, TimeUnit.SECONDS)
        waitFor("resend offered") { login.view(R.id.btn_noReceive).isClickable }
    }

    @Test
    fun emailResendIsOfferedOnceTheCountdownEnds() {
        val clock = TestScheduler()
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        val login = login(R.id.btn_email)
        login.type(R.id.input_emailAddress, "nima@example.com")
        login.tap(R.id.btn_arrowNext_email)
        waitFor("code screen") { login.screen() is VerificationCodeFragment }
        // For e-mail the resend button is hidden, not just unclickable, until the countdown ends.
        assertFalse(login.view(R.id.btn_noReceive).isShown)

        clock.advanceTimeBy(46, TimeUnit.SECONDS)
        waitFor("resend offered") { login.view(R.id.btn_noReceive).isShown }
        login.tap(R.id.btn_noReceive)
        waitFor("new code") { TestSupport.server.log.count { it.startsWith("code for nima@example.com") } == 2 }
    }

    @Test
    fun signUpByEmailReachesTheProfileStep() {
        val login = login(R.id.btn_email)
        // An invalid address gets no code screen; the step stays on the input.
        login.type(R.id.input_emailAddress, "not-an-address")
        login.tap(R.id.btn_arrowNext_email)
        assertTrue(login.screen() is AccountInputFragment)
        login.type(R.id.input_emailAddress, "sara@example.com")
        login.tap(R.id.btn_arrowNext_email)
        waitFor("code screen") { login.screen() is VerificationCodeFragment }
        login.enterCode(TestSupport.server.codeFor("sara@example.com")!!)
        waitFor("profile step") { login.screen() is ProfileEditFragment }
        // After an e-mail sign-up the profile step's contact title asks for a phone.
        assertEquals(login.getString(R.string.verify_phone), (login.view(R.id.showContactTitle) as TextView).text.toString())
    }

    @Test
    fun googleSignInResultSendsTheTokenToTheServer() {
        val login = login(R.id.btn_google)
        val request = shadowOf(login).nextStartedActivityForResult
        // The JSON handed to zaa carries tokenId google-token-1 and an expirationTime one hour
        // ahead: current millis / 1000 + 3600 seconds.
        val account = GoogleSignInAccount.zaa("""{"id":"g1","tokenId":"google-token-1","email":"g@example.com",
            "expirationTime":"${System.currentTimeMillis() / 1000 + 3600}","obfuscatedIdentifier":"g1","grantedScopes":[]}""")
        // The result goes back to the sign-in intent the app started. The server then keys the
        // account as google: plus the token.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        waitFor("profile step") { login.screen() is ProfileEditFragment }
        assertTrue(TestSupport.server.accountOf("google:google-token-1") != null)
        assertEquals("Rahimi", (login.view(R.id.input_name) as EditText).text.toString())

        val failed = login(R.id.btn_google)
        // A cancelled result with no data leaves the user on the welcome screen.
        shadowOf(failed).receiveResult(shadowOf(failed).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        waitFor("idle") { true }
        assertTrue(failed.screen() is WelcomeFragment)
    }

    @Test
    fun phoneVerifiedFromSettingsReturnsOk() {
        Accounts.signIn("09121110003")
        val controller = Robolectric.buildActivity(VerifyPhoneActivity::class.java).setup()
        val verify = controller.get()
        enterPhone(verify, "9121110004")
        waitFor("code screen") { verify.screen() is VerificationCodeFragment }
        verify.enterCode(TestSupport.server.codeFor("989121110004")!!)
        waitFor("finished") { verify.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(verify).resultCode)
        // Both keys resolve to the same server account, so verifying the second number added it to
        // the account already signed in.
        assertEquals(TestSupport.server.accountOf("09121110003"), TestSupport.server.accountOf("989121110004"))
    }
}
