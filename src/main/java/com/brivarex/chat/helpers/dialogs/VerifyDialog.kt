/*
 * A modal dialog that shows a mobile number, takes the verification code the user types and
 * submits both to the chat API. On success it stores the returned user as the active current user,
 * closes and notifies the caller. Injected fields are filled in onCreate, so they are only usable
 * once the dialog has been shown. The pending request lives in a CompositeDisposable, which the
 * cancel button clears.
 */
package com.brivarex.chat.helpers.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.persistence.ConversationDao
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import javax.inject.Inject

/**
 * Passing false as cancelable means back presses and outside taps do not cancel the dialog, so the
 * cancel view is the only path to the OnCancelListener.
 */
class VerifyDialog(private val mContext: Context, private val mobileNumber: String,
                   private val confirmListener: (VerifyDialog, String) -> Unit,
                   listener: DialogInterface.OnCancelListener? = null)
    : Dialog(mContext, false, listener) {

    private val disposables = CompositeDisposable()


    /**
     * These lateinit fields are set by the inject call in onCreate, and reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var chatApi: ChatApi
    @Inject
    lateinit var userDao: ConversationDao
    @Inject
    lateinit var userSession : CurrentUserHolder


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.verify_dilaog)

        // Full width and content height, with a transparent window background so only the layout's
        // own drawing shows.
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window!!.setBackgroundDrawableResource(android.R.color.transparent)
        (context.applicationContext as App).diComponent.inject(this)

        findViewById<TextView>(R.id.tvNumber)!!.text = mobileNumber

        findViewById<View>(R.id.viewCancel)!!.setOnClickListener {
            cancel()
            // Clearing disposes any in-flight verify request, so its success or error callbacks do
            // not run after the dialog is closed.
            disposables.clear()
        }

        findViewById<View>(R.id.viewJoin)!!.setOnClickListener {

            // The cast requires the dialog to be built with an Activity context, or clicking
            // throws ClassCastException.
            KeyboardHelper().hideKeyboard(mContext as Activity)

            val verifyCode: String = findViewById<EditText>(R.id.etVerifyCode)!!.text.toString()

            // An empty code only shows a toast and sends no request, while whitespace-only input
            // still passes this check.
            if (verifyCode.isNotEmpty()) {

                // Progress overlay is shown on subscribe and hidden once the request ends
                val verifyRequest = chatApi.vasOtpVerify(mobileNumber, verifyCode).ioMainSingle()
                        .doOnSubscribe {
                            findViewById<View>(R.id.viewHolder)!!.visibility = View.VISIBLE
                            findViewById<ProgressBar>(R.id.progress)!!.visibility = View.VISIBLE

                        }
                        .doFinally {
                            findViewById<View>(R.id.viewHolder)!!.visibility = View.GONE
                            findViewById<ProgressBar>(R.id.progress)!!.visibility = View.GONE
                        }
                        .map { it.data }
                        .subscribe({
                            // The user is saved and set on the session before the listener runs,
                            // so the caller already sees the new current user.
                            saveUser(it!!)
                            dismiss()
                            confirmListener.invoke(this, verifyCode)

                        }, {

                            timber.log.Timber.e(it)
                            Toaster.show(getContext(),getContext().getString(R.string.ERROR),3)

                        })

                verifyRequest.addTo(disposables)


            }else{
                Toaster.show(getContext(),getContext().getString(R.string.enter_verify_code),2)

            }
        }
    }

    /**
     * The user is flagged active and owned, inserted through the DAO, then made the session user.
     */
    fun saveUser(user: User2) {
        user.isActive= true
        user.isMine=true
        userDao.insert(user)
        userSession.user=user
    }


}
