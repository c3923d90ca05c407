package com.brivarex.chat.persistence

/**
 * Defaults let callers omit code, token and error, and accountType falls back to "phone".
 */
interface AuthNavigator {

    fun startVerifyCodeFragment(phone: String, code: String, token: String = "", error: String? = null)
    fun startChatFragment(thread: String)
    fun startSplashFragment()
    fun startLoginFragment(phone: String)
    fun startAccountFragment(accountType:String = "phone", phone:String = "")
    fun startRequestCodeFragment(phone: String, code: String = "", token: String = "")
    fun startMainFragment()
}
