/*
 * Robolectric tests that, before each test, sign a new phone number in, open MainActivity and go
 * to the settings page through the drawer. From there they tap through pages by visible text, the
 * way a finger would. The find helper walks the view tree for a shown TextView with that exact
 * trimmed text, and tap climbs from it to the first clickable ancestor. Each test checks both what
 * the screen shows and what was kept: the server's account (settings, username, blocked users,
 * sticker calls in its request log), Settings2, Hawk, or files in external storage. The passcode
 * tests type on the keypad by resolving the btn0 to btn9 ids by name and advancing the main
 * looper's clock between key presses.
 */
package com.brivarex.chat.settings

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.brivarex.chat.R
import com.brivarex.chat.TestSupport
import com.brivarex.chat.TestSupport.waitFor
import com.brivarex.chat.activities.MainActivity
import com.brivarex.chat.activities.PasscodeActivity
import com.brivarex.chat.fragments.setting.EditUserNameFragment
import com.brivarex.chat.fragments.setting.MainSettingFragment
import com.brivarex.chat.fragments.setting.SettingsFragment
import com.brivarex.chat.fragments.stickers.StickersFragment
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.Settings2
import com.brivarex.chat.lists.Users
import com.brivarex.chat.network.Accounts
import com.google.android.material.navigation.NavigationView
import com.orhanobut.hawk.Hawk
import okhttp3.FormBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The settings pages, username, storage, passcode and sticker packs of a signed-in user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SettingsTest {

    /**
     * Set fresh by signIn before every test, so no test sees another's activity or account.
     */
    private lateinit var main: MainActivity
    private lateinit var phone: String
    private lateinit var me: User2

    @Before
    fun signIn() {
        TestSupport.server
        phone = Users.newPhone()
        // The returned user's token is what the block call in blockedUserIsListedAndUnblocked uses
        // to act as this account.
        me = Accounts.signIn(phone)
        // Contacts allowed, so the chats tab loads them without asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // setup() takes the activity through create, start and resume, so its views exist when the
        // drawer item is triggered.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.drawer_settings, 0)
        waitFor("settings page") { screen() is MainSettingFragment }
    }

    /**
     * Null until a fragment has been put in the container; most helpers assume a page is already
     * there.
     */
    private fun screen() = main.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Depth-first in child order, returning the first match. Hidden views do not count, so a label
     * on an off-screen pager page or a gone row is passed over. The text must match exactly after
     * trimming, so "Long" does not match "Longer".
     */
    private fun find(root: View, text: String): TextView? = when {
        root is TextView && root.text.toString().trim() == text && root.isShown -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { find(root.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /** Taps the row that shows this text, as a finger on it would. */
    private fun tap(text: String, root: View = main.window.decorView) {
        // The error lists the texts that are visible, so a failed lookup shows what was on screen
        // instead.
        var view: View = find(root, text) ?: throw AssertionError("no \"$text\" in ${TestSupport.visibleTexts(root)}")
        // The text is usually a label inside a clickable row, so the click goes to the nearest
        // clickable ancestor. The climb stops at the decor view, whose parent is not a View.
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
        // The condition is always true, so the call adds nothing but what waitFor does before
        // testing it; the tests count on that to let the tap's work run before tap returns.
        waitFor("tap on $text") { true }
    }

    private fun back() {
        // Every settings sub-page is expected to have its own backBtn; requireView throws if the
        // current fragment has no view.
        screen()!!.requireView().findViewById<View>(R.id.backBtn).performClick()
        waitFor("back") { true }
    }

    private fun switchOf(title: String): Switch {
        var row: View = find(screen()!!.requireView(), title)!!
        // Climbs from the title to the first ancestor that holds a switchValue view, which is
        // taken to be that row's own switch.
        while (row.findViewById<Switch>(R.id.switchValue) == null) row = row.parent as View
        return row.findViewById(R.id.switchValue)
    }

    @Test
    fun switchChangedIsSavedReadBackOnReopeningAndSentToTheServer() {
        tap(main.getString(R.string.notification))
        waitFor("notification page") { screen() is SettingsFragment }
        // Message preview starts on, for a fresh account with no saved settings.
        assertTrue(switchOf("Message preview").isChecked)
        tap("Message preview")
        assertFalse(switchOf("Message preview").isChecked)
        // A choice row opens a sheet of options; OK takes the checked one.
        tap("Vibrate")
        tap("Long")
        screen()!!.requireView().findViewById<View>(R.id.okBtn).performClick()
        waitFor("choice shown") { find(screen()!!.requireView(), "Long") != null }
        // The settings are sent when the page is left, so the server is only checked after back().
        back()
        val account = TestSupport.server.accountOf(phone)!!
        // The stub replaces the account's whole settings object on every POST, so all three keys
        // checked below come from the last body the app sent, unchanged ones included.
        waitFor("settings sent") { account.settings.has("message_notif_preview") }
        assertFalse(account.settings["message_notif_preview"].asBoolean)
        assertTrue(account.settings["message_notif_alert"].asBoolean)
        assertEquals("long", account.settings["message_notif_vibrate"].asString)
        // The same choice is kept on the device, and stored false wins over the default of true
        // passed here.
        assertEquals(false, Settings2.getSetting("message_notif_preview", true))

        tap(main.getString(R.string.notification))
        waitFor("notification page") { screen() is SettingsFragment }
        // Reopening the page reads the choices back: the changed switch is still off, the
        // untouched one still on, and the vibrate row still shows "Long".
        assertFalse(switchOf("Message preview").isChecked)
        assertTrue(switchOf("Notifications").isChecked)
        assertTrue(find(screen()!!.requireView(), "Long") != null)
    }

    /** Opens the username page; returns its view. */
    private fun usernamePage(): View {
        // The page is opened through a navigation request rather than by tapping, with 0 as the
        // request's second argument.
        main.navigate(com.brivarex.chat.helpers.NavigationRequest(com.brivarex.chat.helpers.NavigationRequest.NavEvent.OPEN_EDIT_USERNAME_BIO, 0))
        waitFor("username page") { screen() is EditUserNameFragment }
        return screen()!!.requireView()
    }

    /** Save on the username page is refused: the page stays and the server keeps no username. */
    private fun saveRefused(view: View) {
        // Save is tapped with a refused name in the field; the page must stay and the server must
        // hold no username.
        view.findViewById<View>(R.id.fabUserNameWrapper).performClick()
        waitFor("idle") { true }
        assertTrue(screen() is EditUserNameFragment)
        // JsonObject.get gives null for a key never set, so any username saved at all, even an
        // empty one, would fail this.
        assertEquals(null, TestSupport.server.accountOf(phone)!!.user["username"])
    }

    @Test
    fun takenUsernameIsRefusedAsYouType() {
        val other = Accounts.other(Users.newPhone(), "Nima")
        // The other account takes "nima" directly through the update endpoint, so it is taken
        // before this user types it.
        Users.call("api/v1/user/update", FormBody.Builder().add("username", "nima").build(), other.second)
        // The stub logs every request as method and path, so this counts the username checks the
        // app has made so far.
        fun checks() = TestSupport.server.log.count { it.endsWith("/usernameCheck") }
        val before = checks()
        val view = usernamePage()
        view.findViewById<EditText>(R.id.linkInput).setText("nima")
        // Exactly one more check, and the progress spinner gone, means the answer for "nima" has
        // been handled. The stub answers a taken name with 422.
        waitFor("checked") { checks() == before + 1 && view.findViewById<View>(R.id.linkProgress).visibility == View.GONE }
        saveRefused(view)

        view.findViewById<EditText>(R.id.linkInput).setText("sara_free")
        // The second name is counted from the same starting point, so it must be the second check
        // since the page opened.
        waitFor("free name checked") { checks() == before + 2 && view.findViewById<View>(R.id.linkProgress).visibility == View.GONE }
        view.findViewById<View>(R.id.fabUserNameWrapper).performClick()
        waitFor("saved") { TestSupport.server.accountOf(phone)!!.user["username"]?.asString == "sara_free" }
    }

    @Test
    fun usernameWithASpaceIsRefusedAndTheNextNameIsChecked() {
        fun checks() = TestSupport.server.log.count { it.endsWith("/usernameCheck") }
        val view = usernamePage()
        view.findViewById<EditText>(R.id.linkInput).setText("sara space")
        // No check count is awaited for a name with a space, so the test lets 800 ms of real time
        // pass and then waits once, before trying to save it.
        Thread.sleep(800)
        waitFor("the name with a space taken in") { true }
        saveRefused(view)

        // Counted only now, so a check made for the name with a space, if any, is not included in
        // the one expected next.
        val before = checks()
        view.findViewById<EditText>(R.id.linkInput).setText("sara_space")
        waitFor("the next name checked") { checks() == before + 1 && view.findViewById<View>(R.id.linkProgress).visibility == View.GONE }
        view.findViewById<View>(R.id.fabUserNameWrapper).performClick()
        waitFor("saved") { TestSupport.server.accountOf(phone)!!.user["username"]?.asString == "sara_space" }
    }

    @Test
    fun okWithNoOptionCheckedKeepsAStoredValueThatIsNoOption() {
        // "pulse" is saved locally before the page opens and is not one of the sheet's options, so
        // no option comes up checked.
        Settings2.saveSettings(mapOf("message_notif_vibrate" to "pulse"))
        tap(main.getString(R.string.notification))
        waitFor("notification page") { screen() is SettingsFragment }
        tap("Vibrate")
        // OK is pressed with nothing checked; the stored value must survive, and it is what the
        // server then receives.
        screen()!!.requireView().findViewById<View>(R.id.okBtn).performClick()
        back()
        val account = TestSupport.server.accountOf(phone)!!
        waitFor("settings sent") { account.settings.has("message_notif_vibrate") }
        assertEquals("pulse", account.settings["message_notif_vibrate"].asString)
    }

    @Test
    fun blockedUserIsListedAndUnblocked() {
        val other = Accounts.other(Users.newPhone(), "Nima")
        // The stub reads every run of digits in users_block_id as an id, so a single id sent as
        // text is enough.
        Users.call("api/v1/user/block", FormBody.Builder().add("users_block_id", other.first.toString()).build(), me.token)
        tap(main.getString(R.string.privacy_and_security))
        tap("Blocked users")
        waitFor("blocked list") { find(screen()!!.requireView(), "Nima") != null }
        val page = screen()!!.requireView()
        assertEquals(View.GONE, page.findViewById<View>(R.id.noBlockedUsers).visibility)
        page.findViewById<View>(R.id.unBlockBtn).performClick()
        // The empty-list notice coming back is the sign that the unblock answer was handled; the
        // server's blocked set must then be empty too.
        waitFor("unblocked") { page.findViewById<View>(R.id.noBlockedUsers).visibility == View.VISIBLE }
        assertTrue(TestSupport.server.accountOf(phone)!!.blocked.isEmpty())
        assertEquals(null, find(page, "Nima"))
    }

    @Test
    fun clearingStorageEmptiesTheMediaFolder() {
        // The media folder is "Stars" at the top of external storage. It gets a 3000-byte file in
        // a subfolder, a 5000-byte file at the top, and an empty .nomedia.
        val folder = File(Environment.getExternalStorageDirectory(), "Stars")
        File(folder, "images").mkdirs()
        File(folder, "images/a.jpg").writeBytes(ByteArray(3000))
        File(folder, "b.mp4").writeBytes(ByteArray(5000))
        File(folder, ".nomedia").createNewFile()
        tap("Data and storage")
        // The size row becomes visible only once the folder has been measured, so clearing is
        // tried only after that.
        waitFor("size shown") { screen()!!.view?.findViewById<View>(R.id.storageUsage)?.visibility == View.VISIBLE }
        screen()!!.requireView().findViewById<View>(R.id.clearAll).performClick()
        // Clearing asks for confirmation in a dialog, taken here as the latest one shown.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirmBtn).performClick()
        // Only files are compared, so the emptied images directory may remain; its file is checked
        // on its own on the next line. .nomedia is the one file that must stay.
        waitFor("folder emptied") { folder.listFiles()!!.filter { it.isFile }.map { it.name } == listOf(".nomedia") }
        assertFalse(File(folder, "images/a.jpg").exists())
    }

    @Test
    fun aMediaPathThatIsAPlainFileStillShowsASize() {
        // A plain file stands where the media folder would be; the page still shows a size.
        File(Environment.getExternalStorageDirectory(), "Stars").writeBytes(ByteArray(10))
        // With a plain 10-byte file where the folder would be, the page must still get as far as
        // showing the size row.
        tap("Data and storage")
        waitFor("size shown") { screen()!!.view?.findViewById<View>(R.id.storageUsage)?.visibility == View.VISIBLE }
    }

    private fun digits(root: View, code: String) {
        code.forEach { d ->
            root.findViewById<View>(main.resources.getIdentifier("btn$d", "id", main.packageName)).performClick()
            // The main looper is paused under Robolectric, so this advances its clock 400 ms and
            // runs what falls due, letting each key press's delayed work finish before the next
            // key.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
    }

    /** Turns the passcode lock on in Privacy and security, typing the code twice. */
    private fun lockWith(code: String) {
        tap(main.getString(R.string.privacy_and_security))
        tap("Passcode lock")
        val page = screen()!!.requireView()
        page.findViewById<View>(R.id.enablePasscodeBtn).performClick()
        digits(page, code)
        // The code is typed twice, first to set it and then to confirm it; only a matching second
        // entry shows the they_match text.
        digits(page, code)
        assertEquals(main.getString(R.string.they_match), page.findViewById<TextView>(R.id.confirmPasscodeTV).text.toString())
        page.findViewById<View>(R.id.saveBtn).performClick()
        // Two seconds of looper time let the save finish before the caller starts a new activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun passcodeSetAndConfirmedIsAskedForWhenTheAppOpensAndWrongOneRefused() {
        // With the lock off the app opened without asking.
        assertNull(shadowOf(main).peekNextStartedActivity())
        lockWith("4831")

        // A fresh main screen asks for it first.
        val fresh = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The passcode screen is started by the fresh main screen rather than shown inside it, so
        // it is built from the recorded intent.
        val asked = shadowOf(fresh).nextStartedActivity
        assertEquals(PasscodeActivity::class.java.name, asked.component!!.className)
        val lock = Robolectric.buildActivity(PasscodeActivity::class.java, asked).setup().get()
        val pad = lock.window.decorView
        assertEquals(main.getString(R.string.enter_passcode), lock.findViewById<TextView>(R.id.title).text.toString())
        digits(pad, "1111")
        // A wrong four-digit code shows the wrongPasscode notice, and the keypad stays up for
        // another try.
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.wrongPasscode).visibility)
        digits(pad, "4831")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // After the right code and two seconds of looper time, the keypad is hidden and the lock
        // activity is finishing, which uncovers the chats.
        assertEquals(View.GONE, lock.findViewById<View>(R.id.passcodeView).visibility)
        assertTrue(lock.isFinishing)
    }

    @Test
    fun saveBeforeTheSecondEntryMatchesKeepsTheLockOff() {
        tap(main.getString(R.string.privacy_and_security))
        tap("Passcode lock")
        val page = screen()!!.requireView()
        page.findViewById<View>(R.id.enablePasscodeBtn).performClick()
        digits(page, "4831")
        // The save button is there but not yet lit: tapping it saves nothing.
        page.findViewById<View>(R.id.saveBtn).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(Hawk.get("passcode_enabled", false))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.passcodeView).visibility)
        digits(page, "4831")
        page.findViewById<View>(R.id.saveBtn).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The second matching entry lets save store both the flag and the code in Hawk, under
        // passcode_enabled and passcode_value.
        assertTrue(Hawk.get("passcode_enabled", false))
        assertEquals("4831", Hawk.get("passcode_value", ""))
    }

    @Test
    fun lockIsNotPassedByBackNorByANotification() {
        lockWith("3907")
        val fresh = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The first passcode intent is taken here, so the one read at 527 can only come from a
        // second start.
        val lock = Robolectric.buildActivity(PasscodeActivity::class.java, shadowOf(fresh.get()).nextStartedActivity).setup().get()
        // Back with no code typed leaves the app, the lock still over the chats.
        lock.onBackPressed()
        // Robolectric records moveTaskToBack instead of acting on it, which is what
        // isTaskMovedToBack reports.
        assertTrue(shadowOf(lock).isTaskMovedToBack)
        assertFalse(lock.isFinishing)
        // A notification brings the main screen forward with CLEAR_TOP, which closes the lock: it asks again.
        fresh.newIntent(Intent(main, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        assertEquals(PasscodeActivity::class.java.name, shadowOf(fresh.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun addedPackIsInMyPacksAndRemovedPackIsNot() {
        tap("Stickers")
        waitFor("sticker page") { screen() is StickersFragment && find(screen()!!.requireView(), "Dogs") != null }
        val page = screen()!!.requireView()
        val pager = page.findViewById<ViewPager>(R.id.viewPager)
        /** The row of a pack, by its button's label. */
        fun row(title: String, action: Int): View? = (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView }
            .flatMap { list -> (0 until list.childCount).map { list.getChildAt(it) } }
            .firstOrNull { find(it, title) != null && it.findViewById<TextView>(R.id.actionBtn).text == main.getString(action) }
        /** How many packs each page lists: all packs and my packs. */
        fun counts() = (0 until pager.childCount).map { (pager.getChildAt(it) as RecyclerView).adapter!!.itemCount }.sorted()
        /** The Add / Remove button of the pack sheet, once it is open. */
        fun sheetButton(): TextView? {
            // Null until the sheet's title is shown; the climb then finds the first ancestor
            // holding an actionBtn, the sheet's own button.
            var sheet: View = page.findViewById<View>(R.id.packTitle)?.takeIf { it.isShown } ?: return null
            while (sheet.findViewById<View>(R.id.actionBtn) == null) sheet = sheet.parent as View
            return sheet.findViewById(R.id.actionBtn)
        }
        // My packs start empty and the catalogue has three packs, Cats, Dogs and Faces, in the
        // stub.
        assertEquals(listOf(0, 3), counts())
        row("Dogs", R.string.add)!!.findViewById<View>(R.id.actionBtn).performClick()
        waitFor("pack sheet") { sheetButton() != null }
        assertEquals(main.getString(R.string.add), sheetButton()!!.text.toString())
        sheetButton()!!.performClick()
        // The add is confirmed by the stub's request log and by the sheet having closed.
        waitFor("added") { TestSupport.server.log.any { it == "POST /api/v1/user/sticker" } && sheetButton() == null }

        page.findViewById<View>(R.id.myStickersBtn).performClick()
        // Dogs now shows once in my packs, with a Remove label, while the catalogue still lists
        // all three.
        waitFor("in my packs") { counts() == listOf(1, 3) && row("Dogs", R.string.remove_s) != null }
        row("Dogs", R.string.remove_s)!!.findViewById<View>(R.id.actionBtn).performClick()
        waitFor("pack sheet") { sheetButton() != null }
        assertEquals(main.getString(R.string.remove_s), sheetButton()!!.text.toString())
        sheetButton()!!.performClick()
        // Dogs is pack id 2 in the stub's catalogue, so removal is a DELETE ending in /2.
        waitFor("removed") { TestSupport.server.log.any { it == "DELETE /api/v1/user/sticker/2" } && sheetButton() == null }
        waitFor("out of my packs") { counts() == listOf(0, 3) && row("Dogs", R.string.add) != null }
    }

    /** A tap on a pack's button right after the packs change, before they are laid out again, breaks no button. */
    @Test
    fun aTapJustAfterThePacksChangeLeavesThePackButtonsWorking() {
        tap("Stickers")
        waitFor("sticker page") { screen() is StickersFragment && find(screen()!!.requireView(), "Dogs") != null }
        val pager = screen()!!.requireView().findViewById<ViewPager>(R.id.viewPager)
        // The list with three items is the full catalogue, since my packs are empty at this point.
        val list = (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView }.first { it.adapter!!.itemCount == 3 }
        // A lambda, so each call looks the button up again in the current rows instead of keeping
        // an old view.
        val dogs = { (0 until list.childCount).map { list.getChildAt(it) }.first { find(it, "Dogs") != null }.findViewById<View>(R.id.actionBtn) }
        val button = dogs()
        // This marks the list for a new layout without running it, so the click on the next line
        // lands on a button from a row the adapter has declared out of date.
        list.adapter!!.notifyDataSetChanged()
        button.performClick()
        // Once the layout has run, a freshly found Dogs button must still open the pack sheet.
        waitFor("the packs laid out") { !list.isLayoutRequested }
        dogs().performClick()
        waitFor("pack sheet") { screen()!!.requireView().findViewById<View>(R.id.packTitle)?.isShown == true }
    }
}
