/*
 * Robolectric tests that sign a user in, seed the local server through TestSupport.server
 * (balances, tasks, points, celebrities, store confirmations), and then drive MainActivity,
 * DepositActivity or a VerifyDialog as a finger would. Screens are reached through the drawer
 * menu, the activity's navEvents stream, or intents that Robolectric records instead of launching,
 * so each follow-on activity is built by hand from its recorded intent. Server answers arrive
 * asynchronously, so every check that depends on one polls with TestSupport.waitFor. Results are
 * read back three ways: from the screen, from the server's own state, and from view models taken
 * out of the activity's store.
 */
package com.brivarex.chat.money

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.TestSupport
import com.brivarex.chat.activities.DepositActivity
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.entities.StoreProvider
import com.brivarex.chat.fragments.SuperuserFragment
import com.brivarex.chat.fragments.earnMoney.EarnMoneyTheBestFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.iab.IabHelper
import com.brivarex.chat.helpers.iab.IabResult
import com.brivarex.chat.helpers.iab.Purchase
import com.brivarex.chat.lists.Users
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.PaymentViewModel
import com.brivarex.chat.viewmodel.UserViewModel
import com.brivarex.chat.helpers.dialogs.VerifyDialog
import com.brivarex.chat.fragments.StartChatFragment
import android.widget.EditText
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The wallet and deposit pages, buying the superuser upgrade, earn money, the best users and the superuser page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class MoneyTest {

    @Before
    fun server() {
        // The property is read only for what its getter does, so that setup runs before each test
        // signs in or launches an activity.
        TestSupport.server
    }

    @After
    fun close() = Users.close()

    private fun main() = Users.launch(MainActivity::class.java)

    /**
     * performIdentifierAction runs the menu item's action as a tap on the drawer entry would,
     * without opening the drawer; flags 0 asks for nothing extra.
     */
    private fun drawer(main: MainActivity, item: Int) =
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)

    /**
     * Gives null while the view is not in the layout yet, so waitFor conditions stay false until
     * the page is up instead of throwing.
     */
    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id)?.text?.toString()

    @Test
    fun theWalletShowsTheServersBalanceAndChargeOpensTheDepositPage() {
        val me = Users.signIn()
        TestSupport.server.deposit(me.userId, 1234567)
        val main = main()
        drawer(main, R.id.drawer_wallet)
        // The balance comes back from the server after the page opens, so it is polled; 1234567 is
        // expected with thousands grouped and a " t" suffix.
        TestSupport.waitFor("the balance") { text(main, R.id.walletBalance) == "1,234,567 t" }
        assertEquals("W${me.userId}", text(main, R.id.walletHandle))

        main.findViewById<View>(R.id.walletChargeBtn).performClick()
        // nextStartedActivity hands over, and removes, the intent the charge button started;
        // Robolectric does not start the activity itself, so it is built from that intent on the
        // next line.
        val charge = shadowOf(main).nextStartedActivity
        assertEquals(DepositActivity::class.java.name, charge.component!!.className)
        val deposit = Robolectric.buildActivity(DepositActivity::class.java, charge).setup().get()
        val pay = deposit.findViewById<Button>(R.id.payBtn)
        // The 20000 preset both fills the amount, shown grouped as "20,000", and lights the pay
        // button, whose text turns white.
        deposit.findViewById<View>(R.id.pre20000).performClick()
        assertEquals("20,000", deposit.findViewById<TextView>(R.id.amount).text.toString())
        assertEquals(Color.WHITE, pay.currentTextColor)
        pay.performClick()
        // Paying an acceptable amount ends only in this toast; no payment screen is started.
        assertEquals("No Payment method yet!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theMinimumDepositIsFiveThousand() {
        // An empty Intent is enough: the page is checked on its own, without the wallet that
        // normally opens it.
        val deposit = Robolectric.buildActivity(DepositActivity::class.java, Intent()).setup().get()
        val field = deposit.findViewById<TextView>(R.id.amountField)
        val pay = deposit.findViewById<Button>(R.id.payBtn)
        // 4999 is one below the 5000 preset, the lowest amount expected to light the button; the
        // button's text colour is the only sign checked, not its enabled state.
        field.text = "4999"
        assertEquals(Color.GRAY, pay.currentTextColor)
        deposit.findViewById<View>(R.id.pre5000).performClick()
        assertEquals(Color.WHITE, pay.currentTextColor)
        // Emptying the field shows the amount as "0.0", unlike the grouped "20,000" of a preset,
        // and puts the button back to gray.
        field.text = ""
        assertEquals("0.0", deposit.findViewById<TextView>(R.id.amount).text.toString())
        assertEquals(Color.GRAY, pay.currentTextColor)
    }

    @Test
    fun buyingSuperuserOnThisMachineEndsUnpaidWithBillingUnavailable() {
        val me = Users.signIn()
        val main = main()
        // Pushing this request on the activity's navigation stream starts the superuser purchase
        // the way the app's own menu would.
        main.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_PAYMENT_DIALOG))
        val message = main.getString(R.string.payment_service_not_available)
        // The count guard keeps the condition false until some toast has been shown at all, then
        // the latest one must be the billing-unavailable message.
        TestSupport.waitFor("the failure message") { ShadowToast.shownToastCount() > 0 && Users.lastToast() == message }
        // The server issued a payment for the product, which nobody paid.
        assertEquals(1, TestSupport.server.paymentsOf(me.userId).size)
        // ViewModelProviders.of on the activity returns the instance already in its store when
        // there is one, so this reads the same session the screen uses, and the factory is only
        // used if none exists yet.
        val payments = ViewModelProviders.of(main, AppViewModelFactory(main.application as App)).get(PaymentViewModel::class.java)
        assertEquals(0, payments.userSession.user!!.profileType)
        // A user object with no profile_type counts as 0; on the stub server only a verified
        // superuser payment sets it to 1.
        assertEquals(0, Users.json(Users.call("api/v1/user", null, me.token))["data"].asJsonObject["profile_type"]?.asInt ?: 0)
    }

    @Test
    fun onlyAPurchaseTheStoreConfirmedMakesASuperuser() {
        val me = Users.signIn()
        val main = main()
        val payments = ViewModelProviders.of(main, AppViewModelFactory(main.application as App)).get(PaymentViewModel::class.java)
        val outcomes = mutableListOf<PaymentViewModel.PurchaseStatus>()
        // Only the status half of each published pair is kept, so the list holds one entry per
        // verification answer, in arrival order.
        payments.paymentPublisher.subscribe { outcomes.add(it.first) }

        // Without a store's billing service the purchase flow reports a failure and gives no purchase.
        var flow: Pair<IabResult, Purchase?>? = null
        // The listener must have run before launchPurchaseFlow returns: flow is read right after,
        // without waiting, and would still be null otherwise. 2145 is the request code and "p1"
        // the payload passed through.
        IabHelper(main, StoreProvider.current()!!).launchPurchaseFlow(main, "superuser", 2145, object : IabHelper.OnIabPurchaseFinishedListener {
            override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) { flow = result to purchase }
        }, "p1")
        assertFalse(flow!!.first.isSuccess)
        assertNull(flow!!.second)

        // A payment the server did not issue, or one the store did not confirm, is refused.
        val issued = payments.fetchProduct().blockingGet().paymentId
        payments.verifyPurchase("p0", "token")
        // A payment the server did issue, but with a token the store never confirmed: the stub's
        // verify requires the stored store token to equal the one sent.
        payments.verifyPurchase(issued, "forged")
        // Both refusals are awaited together; their order does not matter because both outcomes
        // are the same value.
        TestSupport.waitFor("two answers") { outcomes.size == 2 }
        assertEquals(List(2) { PaymentViewModel.PurchaseStatus.PURCHASE_VERIFY_FAILED }, outcomes)
        assertEquals(0, payments.userSession.user!!.profileType)

        // This test's own call stands for the store confirming the purchase.
        TestSupport.server.storeConfirms(issued, "t-$issued")
        // The token now equals the one storeConfirms recorded, so the stub removes the payment and
        // sets profile_type to 1 on the user it returns.
        payments.verifyPurchase(issued, "t-$issued")
        TestSupport.waitFor("the verification") { outcomes.size == 3 }
        assertEquals(PaymentViewModel.PurchaseStatus.PURCHASE_VERIFIED, outcomes.last())
        // The session's user is replaced by the verified one, so profile 1 shows up here without
        // signing in again.
        assertEquals(1, payments.userSession.user!!.profileType)
        assertEquals(me.userId, payments.userSession.user!!.userId)
    }

    @Test
    fun earnMoneyShowsTheServersTasksAndTheBestUsersMyRank() {
        // Tasks are set before anyone signs in; award looks up a task's points when it is called,
        // and a tag with no task set gives 0.
        TestSupport.server.setTask("create_group", 30)
        TestSupport.server.setTask("invite_friends_link", 50)
        val me = Users.signIn()
        val leader = Users.other("Leila", "Top")
        // Three invite awards at 50 points each give the leader 150, against the 30 that the
        // single create_group award gives this user.
        repeat(3) { TestSupport.server.award(leader.id, "invite_friends_link") }
        TestSupport.server.award(me.userId, "create_group")
        val main = main()
        drawer(main, R.id.drawer_earn_money)
        TestSupport.waitFor("the tasks") { text(main, R.id.tvCreateGroupAward) == main.getString(R.string.s_point, "30") }
        assertEquals(main.getString(R.string.s_point, "50"), text(main, R.id.tvInviteAward))
        assertEquals("30", text(main, R.id.tvStar))
        // The stub ranks users by points, most first and ties by id, counting from 0. The rank is
        // read from the screen rather than assumed, so the test holds whatever other accounts the
        // server has ranked, and it is used both as a row index and, plus one, as the shown
        // position.
        val myRank = text(main, R.id.tvPoint)!!.toInt()

        // The invite link is shared with the user's own referral link.
        main.findViewById<View>(R.id.viewInviteFriends).performClick()
        // The share is wrapped in a chooser, so the actual send intent sits in its EXTRA_INTENT
        // extra.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The stub gives every account the ref_link "u" plus its id, and the app puts it after the
        // invite host.
        assertEquals("invite.example/${me.refLink}", share.getStringExtra(Intent.EXTRA_TEXT))

        // The award opens the best users, Leila above me and my row marked.
        main.findViewById<View>(R.id.viewAward).performClick()
        // childCount counts only rows that are laid out, so the wait runs until row myRank exists
        // before getChildAt reads it.
        TestSupport.waitFor("the best users") {
            main.supportFragmentManager.findFragmentById(R.id.container) is EarnMoneyTheBestFragment &&
                    (main.findViewById<RecyclerView>(R.id.recyclerView)?.childCount ?: 0) > myRank
        }
        val rows = main.findViewById<RecyclerView>(R.id.recyclerView)
        val mine = rows.getChildAt(myRank)
        // tvNumber shows the one-based position, so the row at zero-based index 2 reads "3".
        assertEquals((myRank + 1).toString(), mine.findViewById<TextView>(R.id.tvNumber).text.toString())
        assertEquals("30", mine.findViewById<TextView>(R.id.tvRate).text.toString())
        // The leader's row is found by its name rather than by index, because other accounts may
        // share the board.
        val leaderRow = (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvName).text == "Leila Top" }
        assertEquals("150", leaderRow.findViewById<TextView>(R.id.tvRate).text.toString())
        assert(rows.indexOfChild(leaderRow) < myRank)

        // Back on the tasks, the SMS invite carries the link and "start a chat" opens a new chat.
        main.onBackPressed()
        TestSupport.waitFor("the tasks again") { main.findViewById<View>(R.id.viewStartChat)?.isShown == true }
        main.findViewById<View>(R.id.viewInviteBySms).performClick()
        // The SMS invite carries the same link in the "sms_body" extra; this intent is the next
        // one recorded after the share.
        assertEquals("invite.example/${me.refLink}", shadowOf(main).nextStartedActivity.getStringExtra("sms_body"))
        main.findViewById<View>(R.id.viewStartChat).performClick()
        TestSupport.waitFor("a new chat") { main.supportFragmentManager.findFragmentById(R.id.container) is StartChatFragment }
    }

    @Test
    fun theDrawersSuperuserPageListsTheCelebritiesAndLeavesMeUnpaid() {
        val me = Users.signIn()
        val star = Users.other("Sima", "Star")
        // The stub's celebrities endpoint builds each name from first and last name joined by a
        // space, hence "Sima Star".
        TestSupport.server.makeCelebrity(star.id)
        val main = main()
        drawer(main, R.id.drawer_superuser)
        TestSupport.waitFor("the celebrities") {
            main.supportFragmentManager.findFragmentById(R.id.container) is SuperuserFragment &&
                    "Sima Star" in TestSupport.visibleTexts(main.window.decorView)
        }
        main.findViewById<View>(R.id.vasWrapper).performClick()
        // The wait on the server is fixed, not conditional, since what is checked is that nothing
        // changes.
        Users.settle(300)
        assertEquals(0, Users.json(Users.call("api/v1/user", null, me.token))["data"].asJsonObject["profile_type"]?.asInt ?: 0)
    }

    @Test
    fun theOperatorCodeDialogAsksForACodeAndAcceptsOnlyTheCodeTheOperatorSent() {
        val me = Users.signIn()
        val main = main()
        var joined: String? = null
        // The callback is the only way the test sees a join: joined stays null until the dialog
        // accepts a code.
        val dialog = VerifyDialog(main, me.phone, { _, code -> joined = code })
        dialog.show()
        val join = dialog.findViewById<View>(R.id.viewJoin)!!
        // With the code field empty, the dialog asks for a code instead of calling the server.
        join.performClick()
        assertEquals(main.getString(R.string.enter_verify_code), Users.lastToast())

        // No operator code has been requested yet, so the stub holds none for "vas:" plus this
        // phone and answers 422, which the dialog shows as the ERROR toast.
        dialog.findViewById<EditText>(R.id.etVerifyCode)!!.setText("4321")
        join.performClick()
        TestSupport.waitFor("the refusal") { Users.lastToast() == main.getString(R.string.ERROR) }
        assertNull(joined)

        val users = ViewModelProviders.of(main, AppViewModelFactory(main.application as App)).get(UserViewModel::class.java)
        // The stub stores a six-digit code, 100000 to 999999, under "vas:" plus the phone, so
        // "4321", still in the field, can never match it.
        users.requestVasOtpSms().blockingGet()
        // Once the operator has sent a code, another code is still refused; the one sent joins.
        val toasts = ShadowToast.shownToastCount()
        join.performClick()
        // Waiting for either a new toast or a join keeps the test from hanging if the wrong code
        // were accepted; the next two lines then tell which happened.
        TestSupport.waitFor("the answer") { ShadowToast.shownToastCount() > toasts || joined != null }
        assertNull(joined)
        assertEquals(main.getString(R.string.ERROR), Users.lastToast())
        // codeFor reads the code the stub stored for this key; the verify call also has to carry
        // the account's own phone number.
        val sent = TestSupport.server.codeFor("vas:" + me.phone)!!
        dialog.findViewById<EditText>(R.id.etVerifyCode)!!.setText(sent)
        join.performClick()
        TestSupport.waitFor("joined") { joined == sent }
        // On acceptance the dialog both hands the code to the callback and closes itself.
        assertFalse(dialog.isShowing)
    }
}
