package com.brivarex.chat.persistence

/**
 * The sign-in steps a login fragment asks its host activity for. Defaults let callers omit the
 * contact, the country code and the name.
 */
interface AuthNavigator {

    /** The last name step is done: greet [name] and offer email, phone or Google. */
    fun showNameFragment(name: String)

    fun startGoogleSignIn(name: String)

    /** [state] is "email" or "phone": ask for that contact. */
    fun showAuthFragment(state: String, phoneOrEmail: String? = null, name: String)

    /** A code was sent to [phoneNumber] (or the email address in "email" [mode]): ask for it. */
    fun showVerificationFragment(phoneNumber: String, mode: String, name: String, countryCode: String? = null)

    /** First login: edit the profile, signed in by [currentMode]. */
    fun showModeFragment(currentMode: String, name: String = "")

    fun openMainActivity()

    /** The profile and its privacy settings are saved. */
    fun openFriendFinder()
}
