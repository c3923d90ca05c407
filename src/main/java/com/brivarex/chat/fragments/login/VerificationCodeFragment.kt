/*
 * Collects a verification code sent to a phone number or email address, checks it through
 * AuthViewModel and sends the user on from there. Arguments packed by newInstance are read in
 * onCreate, and onAttach gets the view model and requires the host to be an AuthNavigator.
 * onViewCreated starts a countdown, sets up the mode-specific links, and sends both the next
 * button and a completed code into verifyCode. When the countdown reaches zero, showResendOptions
 * enables the resend links, and a successful resend resets the links and restarts the countdown.
 * onStop cancels the timer and pending requests and remembers whether the timer was live, so
 * onStart can start it again from the full count.
 */
package com.brivarex.chat.fragments.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.persistence.AuthNavigator
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.AuthViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.raycoarana.codeinputview.CodeInputView
import com.raycoarana.codeinputview.OnCodeCompleteListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.Flowable
import io.reactivex.rxkotlin.addTo
import java.util.Locale
import java.util.concurrent.TimeUnit

class VerificationCodeFragment : BaseFragment() {

    private lateinit var viewModel: AuthViewModel

    /**
     * Contact value, either the phone number or the email address, passed on unchanged to every
     * verify and resend call.
     */
    private var contact: String? = null
    /**
     * Either "phone" or "email"; any other value leaves the links untouched and makes verifyCode
     * only disable the next button.
     */
    private var mode: String? = null
    private var isRegistration: Boolean = false
    private var listener: AuthNavigator? = null
    private var name = ""
    private var countryCode: String? = null
    /**
     * Countdown subscription, kept apart from disposables so it can be stopped alone when
     * verification succeeds or the count runs out.
     */
    private var timerSubscription: Disposable? = null
    /**
     * Holds the verify and resend requests; onStop clears it, which cancels in-flight calls but
     * leaves the container usable afterwards.
     */
    private val disposables = CompositeDisposable()
    private val countdownSeconds = 45
    /**
     * Set only in onStop and startTimer; it tells onStart whether a countdown was cut short by the
     * stop.
     */
    private var timerRunning = false


    companion object {
        /**
         * Keys: "param1" is the contact, "param2" the mode, "param3" the registration flag,
         * "param4" the name and "country_code" the country code, which may be null.
         */
        fun newInstance(string: String, mode: String, isRegistration: Boolean = false , name: String, countryCode: String?) =
            VerificationCodeFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", string)
                    putString("param2", mode)
                    putString("param4", name)
                    putBoolean("param3", isRegistration)
                    putString("country_code", countryCode)

                }
            }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            contact = it.getString("param1")
            mode = it.getString("param2")
            // Asserted non-null, so the arguments must contain "param4"; newInstance always puts
            // it because name is a non-null parameter.
            name = it.getString("param4")!!
            isRegistration = it.getBoolean("param3")
            countryCode = it.getString("country_code")
        }

    }


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The view model is scoped to this fragment, so it lives only as long as this screen does.
        viewModel = ViewModelProviders.of(this, AppViewModelFactory((requireActivity().application as App)))
            .get(AuthViewModel::class.java)

        val daggerComponent = (requireActivity().application as App).diComponent
        daggerComponent.inject(this)



        // Attaching to a host that does not implement AuthNavigator throws, which fails fast
        // instead of hitting null later in the listener!! calls.
        if (context is AuthNavigator) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
        // Stops the countdown so its callback cannot call requireView after the fragment has left
        // its host.
        timerSubscription?.dispose()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.register_verify_code, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setToolbarTitle(getString(R.string.verification_code))

        val title = requireView().findViewById<StyledTextView>(R.id.tvTitle)
        // The name is trimmed before it is put into the description string, so padding from the
        // caller does not show.
        title.text = getString(R.string.code_description, name .trim())

        // The countdown starts before the links are configured; its first tick comes one second
        // later, so configureModeButtons always runs before any tick.
        startTimer()
        configureModeButtons()

        view.findViewById<FloatingActionButton>(R.id.btn_arrowNext).setOnClickListener {
            KeyboardHelper().hideKeyboard(requireActivity())
            verifyCode()
        }

        view.findViewById<CodeInputView>(R.id.codeInputView).addOnCompleteListener(object :
            OnCodeCompleteListener {
            override fun onCompleted(code: String) {
                // Verification runs 500 ms after the last digit is entered, on the looper of the
                // thread that created this Handler.
                Handler().postDelayed({
                    KeyboardHelper().hideKeyboard(requireActivity())

                    verifyCode()
                }, 500)
            }
        })


        // These lines run after configureModeButtons, so the wrong-contact link starts clickable
        // and purplish in both modes, overriding the grey non-clickable state set there.
        view.findViewById<StyledTextView>(R.id.btn_wrongNumber).isClickable = true
        view.findViewById<StyledTextView>(R.id.btn_wrongNumber)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.purplish))
        view.findViewById<StyledTextView>(R.id.btn_wrongNumber).setOnClickListener {

            // The countdown is stopped before leaving so that showResendOptions cannot fire after
            // this screen is popped.
            timerSubscription?.dispose()

            fragmentManager!!.popBackStack()
        }


    }

    private fun setToolbarTitle(title: String) {
        val tvToolbarTitle = requireView().findViewById<TextView>(R.id.tvToolbarTitle)
        tvToolbarTitle.text = title
        requireView().findViewById<ImageView>(R.id.backBtn)!!.setOnClickListener {
            KeyboardHelper().hideKeyboard(requireActivity())

            // Pops this screen when there is a back stack entry; otherwise the base class decides
            // what back does.
            if (fragmentManager!!.backStackEntryCount > 0) {
                fragmentManager!!.popBackStack()
            } else {
                super.shouldHandleBack()
            }
        }
    }




    override fun onStart() {
        super.onStart()
        // A restart begins at the full count again, not where the old count stopped.
        if (timerRunning) startTimer()
    }

    override fun onStop() {
        // Checked before disposing; it is true only if a countdown had not finished or been
        // stopped, for example by showResendOptions or by a successful verification.
        timerRunning = timerSubscription?.isDisposed == false
        timerSubscription?.dispose()
        disposables.clear()
        super.onStop()
    }

    /**
     * In phone mode all links are shown but greyed and not clickable until the countdown ends; in
     * email mode the call, "or" and no-receive links are hidden.
     */
    private fun configureModeButtons() {
        when (mode) {
            "phone" -> {
                requireView().findViewById<StyledTextView>(R.id.btn_noReceive).text = getString(R.string.register_noReceive)
                requireView().findViewById<StyledTextView>(R.id.btn_noReceive).isClickable = false
                requireView().findViewById<StyledTextView>(R.id.btn_noReceive)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.greyishWhite_two))
                requireView().findViewById<StyledTextView>(R.id.btn_callMe).text = getString(R.string.register_callMe)
                requireView().findViewById<StyledTextView>(R.id.btn_callMe).isClickable = false
                requireView().findViewById<StyledTextView>(R.id.btn_callMe)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.greyishWhite_two))
                requireView().findViewById<StyledTextView>(R.id.btn_wrongNumber).text = getString(R.string.register_wrongNumber)
                requireView().findViewById<StyledTextView>(R.id.btn_wrongNumber).isClickable = false

                requireView().findViewById<StyledTextView>(R.id.btn_Or).text = getString(R.string.register_or)
                requireView().findViewById<StyledTextView>(R.id.btn_Or).isClickable = false
                requireView().findViewById<StyledTextView>(R.id.btn_Or)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.greyishWhite_two))
            }

            "email" -> {

                requireView().findViewById<StyledTextView>(R.id.btn_noReceive).visibility = View.GONE
                requireView().findViewById<StyledTextView>(R.id.btn_callMe).visibility = View.GONE
                requireView().findViewById<StyledTextView>(R.id.btn_Or).visibility = View.GONE

                requireView().findViewById<StyledTextView>(R.id.btn_wrongNumber).text = getString(R.string.register_wrongEmail)
                requireView().findViewById<StyledTextView>(R.id.btn_wrongNumber)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.greyishWhite_two))
                requireView().findViewById<StyledTextView>(R.id.btn_wrongNumber).isClickable = false


            }
        }

    }


    /**
     * Disables the next button first, so one attempt runs at a time; hideProgress enables it again
     * when the request ends, whether it succeeded or failed.
     */
    private fun verifyCode() {

        KeyboardHelper().hideKeyboard(requireActivity())

        requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext).isEnabled = false

        when(mode){

            "email" -> {
                val code = requireView().findViewById<CodeInputView>(R.id.codeInputView).code.toString()

                // doOnSubscribe shows the spinner when the request starts and doFinally hides it
                // after success or error; the error branch also makes the input editable again and
                // shows the code error.
                val subscribe = viewModel.verifyEmailCode(contact!!, code)
                    .doOnSubscribe { showProgress() }
                    .doFinally { hideProgress() }
                    .subscribe({
                        val analytics = FirebaseAnalytics.getInstance(requireContext())
                        val params = Bundle()
                        params.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "phone")
                        analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params)

                        // A null result or isFirst false opens the main activity; only an explicit
                        // true goes to the mode screen.
                        if (it?.isFirst == true) {
                            listener!!.showModeFragment(mode!!)
                        } else {
                            listener!!.openMainActivity()
                        }
                        // Stops the countdown so the resend options do not appear after a
                        // successful verification.
                        timerSubscription?.dispose()
                    }, {

                        it.printStackTrace()
                        hideProgress()
                        requireView().findViewById<CodeInputView>(R.id.codeInputView).setEditable(true)
                        requireView().findViewById<CodeInputView>(R.id.codeInputView).setError(getString(R.string.code_err))
                        requireView().findViewById<CodeInputView>(R.id.codeInputView).requestFocus()

                    })
                subscribe.addTo(disposables)

            }

            "phone" -> {
                val code = requireView().findViewById<CodeInputView>(R.id.codeInputView).code.toString()

                val subscribe = viewModel.verifySmsCode(contact!!, code, isRegistration)
                    .doOnSubscribe { showProgress() }
                    .doFinally { hideProgress() }
                    .subscribe({
                        val analytics = FirebaseAnalytics.getInstance(requireContext())
                        val params = Bundle()
                        params.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "phone")
                        analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params)


                        // For registration the isFirst result is ignored: the activity returns
                        // RESULT_OK with an empty intent and closes.
                        when (isRegistration) {
                            true -> {
                                val intent = Intent()
                                requireActivity().setResult(Activity.RESULT_OK, intent)
                                requireActivity().finish()

                            }

                            else -> {

                                if (it?.isFirst == true) {
                                    // Unlike the email branch, this call also passes the name on
                                    // to the mode screen.
                                    listener!!.showModeFragment(mode!!, name)

                                } else {
                                    listener!!.openMainActivity()
                                }


                            }
                        }
                        timerSubscription?.dispose()
                    }, {

                        it.printStackTrace()
                        hideProgress()
                        requireView().findViewById<CodeInputView>(R.id.codeInputView).setEditable(true)
                        requireView().findViewById<CodeInputView>(R.id.codeInputView).setError(getString(R.string.code_err))
                        requireView().findViewById<CodeInputView>(R.id.codeInputView).requestFocus()

                    })

                subscribe.addTo(disposables)

            }
        }
    }


    // Ticks once per second and offers the resend options when the countdown reaches zero
    private fun startTimer() {
        // Cleared here so that only the next onStop decides whether a restart is due.
        timerRunning = false
        // interval emits 0, 1, 2 and so on, one value per second starting one second after
        // subscribing; observeOn moves each tick to the main thread so it can touch views.
        timerSubscription = Flowable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Shows the remaining seconds: at tick 12 it shows 45 − 12 = 33 as "0:33", and the
                // first tick, 0, shows "0:45".
                requireView().findViewById<StyledTextView>(R.id.timerText).text =
                    String.format(Locale.ENGLISH, "0:%02d", countdownSeconds - it)

                // At tick 45 the label reads "0:00" and the resend options appear;
                // showResendOptions then disposes this subscription, so no negative values are
                // shown.
                if (countdownSeconds - it == 0L)
                    showResendOptions()
            }
    }

    private fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.btn_progressBar).visibility = View.VISIBLE
        // The icon is cleared so that only the spinner shows inside the button while a request is
        // running.
        requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext).setImageResource(0)
        requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext).isEnabled = false
    }

    private fun hideProgress() {
        requireView().findViewById<ProgressBar>(R.id.btn_progressBar).visibility = View.GONE
        requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext).setImageResource(R.drawable.ic_arrow_next)
        requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext).isEnabled = true
    }

    /**
     * Enables the resend links for the current mode and ends the countdown; each link's success
     * path calls configureModeButtons and startTimer, which greys the links again and restarts the
     * 45-second count.
     */
    private fun showResendOptions() {
        KeyboardHelper().hideKeyboard(requireActivity())

        when (mode) {
            "phone" -> {
                requireView().findViewById<StyledTextView>(R.id.btn_noReceive).isClickable = true
                requireView().findViewById<StyledTextView>(R.id.btn_noReceive)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.purplish))
                requireView().findViewById<StyledTextView>(R.id.btn_noReceive).setOnClickListener {

                    // The second argument is false here and true for the call link; countryCode
                    // must be non-null in phone mode or this click throws.
                    val subscribe = viewModel.requestCode(contact!!, false, countryCode!!)
                        .doOnSubscribe { showProgress() }
                        .doFinally { hideProgress() }
                        .subscribe({
                            // The links return to their greyed, non-clickable state before the new
                            // countdown starts, so another resend is possible only after it runs
                            // out again.
                            configureModeButtons()
                            startTimer()

                        }, { it.printStackTrace() })
                    subscribe.addTo(disposables)


                }


                // The call link is shown and made clickable with the same request flow as
                // no-receive, except for the flag passed to requestCode.
                requireView().findViewById<StyledTextView>(R.id.btn_callMe).visibility = View.VISIBLE
                requireView().findViewById<StyledTextView>(R.id.btn_callMe).isClickable = true
                requireView().findViewById<StyledTextView>(R.id.btn_callMe)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.purplish))
                requireView().findViewById<StyledTextView>(R.id.btn_callMe).setOnClickListener {

                    val subscribe = viewModel.requestCode(contact!!, true, countryCode!!)
                        .doOnSubscribe { showProgress() }
                        .doFinally { hideProgress() }
                        .subscribe({
                            configureModeButtons()
                            startTimer()

                        }, { it.printStackTrace() })
                    subscribe.addTo(disposables)

                }
            }
            "email" -> {
                // In email mode only the no-receive link comes back into view; the call and "or"
                // links stay hidden.
                requireView().findViewById<StyledTextView>(R.id.btn_noReceive).isClickable = true
                requireView().findViewById<StyledTextView>(R.id.btn_noReceive).setTextColor(ContextCompat.getColor(requireContext(), R.color.purplish))
                requireView().findViewById<StyledTextView>(R.id.btn_noReceive).visibility = View.VISIBLE
                requireView().findViewById<StyledTextView>(R.id.btn_noReceive).setOnClickListener {
                    // Only the address is sent; no country code or call flag is involved for
                    // email.
                    val subscribe = viewModel.requestEmailCode(contact!!)
                        .doOnSubscribe { showProgress() }
                        .doFinally { hideProgress() }
                        .subscribe({
                            configureModeButtons()
                            startTimer()

                        }, { it.printStackTrace() })
                    subscribe.addTo(disposables)

                }
            }
        }

        // Disposing the finished countdown here also makes a later onStop record timerRunning as
        // false, so onStart does not restart it.
        timerSubscription?.dispose()
    }
}
