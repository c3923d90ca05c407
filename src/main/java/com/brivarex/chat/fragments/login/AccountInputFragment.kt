/*
 * Collects either an email address or a phone number, chosen by the "loginState" argument, checks
 * it, and asks VerificationViewModel to send a verification code. newInstance packs the arguments,
 * onCreate reads them, onAttach obtains the view model and the hosting AuthNavigator, and
 * onCreateView and onViewCreated inflate and wire the layout for that state. A valid click stores
 * the input in emailAddress or phoneNumber and then calls requestVerification, which subscribes to
 * the request and toggles the loading UI. Success hands off to
 * AuthNavigator.showVerificationFragment, and failure shows a parsed message. The subscription is
 * kept in verificationDisposable and disposed in onDestroyView.
 */
package com.brivarex.chat.fragments.login

import com.brivarex.chat.helpers.isValidPhone
import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.customviews.StyledTextView
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.persistence.AuthNavigator
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.VerificationViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.hbb20.CountryCodePicker
import io.reactivex.disposables.Disposable
import org.json.JSONObject
import retrofit2.HttpException

/**
 * A simple [Fragment] subclass.
 * Use the [AccountInputFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AccountInputFragment : BaseFragment(){

    /**
     * Selects the branch in every method: "email" or "phone". Any other value makes onCreateView
     * return null, so no setup or request code runs.
     */
    private var loginState: String? = null
    /**
     * Holds only the latest request, because each requestVerification call overwrites it.
     * onDestroyView disposes it.
     */
    private var verificationDisposable : Disposable? = null
    /**
     * Assigned only in the click handler after validation, and requestVerification reads it, so
     * that call must stay after the assignment.
     */
    private lateinit var emailAddress : String
    private lateinit var phoneNumber : String
    private lateinit var viewModel: VerificationViewModel
    private var listener: AuthNavigator? = null
    /**
     * Read from "param1". In phone mode it switches the toolbar heading from signup to
     * update_phone_number and is forwarded to requestPhoneVerificationCode.
     */
    private var isVerify = false
    /**
     * Read from "param2" and shown, trimmed, in the title text. It is also passed on to the
     * verification screen.
     */
    private var userName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            loginState = it.getString("loginState")
            isVerify = it.getBoolean("param1")
            // The keys must match those written in newInstance. The !! throws if "param2" is
            // absent, and newInstance always supplies it.
            userName = it.getString("param2")!!
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The view model is scoped to this fragment through ViewModelProviders, with a factory
        // built from the App instance.
        val application = activity!!.application as App
        viewModel =
            ViewModelProviders.of(this, AppViewModelFactory(application)).get(VerificationViewModel::class.java)
        // The host activity must implement AuthNavigator, otherwise attaching fails with a
        // RuntimeException.
        if (context is AuthNavigator) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return when(loginState){
            "email" -> {
                inflater.inflate(R.layout.fragment_input_email, container, false)
            }
            "phone" -> {
                inflater.inflate(R.layout.fragment_input_phone_number, container, false)
            }
            else ->{
                // Returning no view means the fragment manager does not call onViewCreated, so the
                // setup methods never run for an unknown state.
                null
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        when(loginState){
            "email" -> {
                setupEmailView()

            }
            "phone" -> {
                setupPhoneView()
            }
        }
    }
    private fun setupPhoneView(){
        // The heading is signup for a new account and update_phone_number when isVerify is true.
        val actionBarHeading = if (!isVerify) getString(R.string.signup) else getString(
            R.string.update_phone_number)
        // Surrounding spaces are trimmed from userName before it is formatted into the description
        // string.
        requireView().findViewById<StyledTextView>(R.id.tvTitleSms).text = getString(R.string.str_phone_input_description,userName.trim())

        setupToolbar(actionBarHeading)
        requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_phone).setOnClickListener {
            KeyboardHelper().hideKeyboard(activity = activity!!)
            // The number must be non-empty and pass isValidPhone before phoneNumber is
            // assigned. Otherwise the field shows an error and takes focus.
            if (requireView().findViewById<EditText>(R.id.input_phoneNumber).text.toString().isNotEmpty() && isValidPhone(requireView().findViewById<EditText>(R.id.input_phoneNumber).text.toString())) {
                // Only the picker's numeric code is prefixed, with no plus sign. For example, "91"
                // and "9876543210" give "919876543210".
                val countryCode = requireView().findViewById<CountryCodePicker>(R.id.input_countryCode).selectedCountryCode
                phoneNumber = countryCode + requireView().findViewById<EditText>(R.id.input_phoneNumber).text.toString()
                // Passes false because the phone branch of requestVerification unwraps firstLogin
                // with !!, so it must be non-null here.
                requestVerification(false)
            }else{
                requireView().findViewById<EditText>(R.id.input_phoneNumber).error = getString(R.string.err_login_msg)
                requireView().findViewById<EditText>(R.id.input_phoneNumber).requestFocus()
            }
        }
        // The keyboard's Done action reuses the button click, so the same validation and request
        // path applies.
        requireView().findViewById<EditText>(R.id.input_phoneNumber).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_phone).performClick()
                return@setOnEditorActionListener true

            } else {

                return@setOnEditorActionListener false
            }
        }


    }
    private fun setupEmailView(){
        requireView().findViewById<StyledTextView>(R.id.tvTitleEmail).text = getString(R.string.str_email_input_description,userName.trim())

        val actionBarHeading = getString(R.string.signup)
        setupToolbar(actionBarHeading)
        requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_email).setOnClickListener {
            KeyboardHelper().hideKeyboard(activity = activity!!)
            // The whole input must match Patterns.EMAIL_ADDRESS, so empty or partial text fails
            // and shows the error.
            if (Patterns.EMAIL_ADDRESS.matcher(requireView().findViewById<EditText>(R.id.input_emailAddress).text.toString()).matches()){
                emailAddress = requireView().findViewById<EditText>(R.id.input_emailAddress).text.toString()
                // Passes null because the email branch of requestVerification never reads
                // firstLogin.
                requestVerification(null)
            }else{
                requireView().findViewById<EditText>(R.id.input_emailAddress).error = getString(R.string.err_login_msg_email)
                requireView().findViewById<EditText>(R.id.input_emailAddress).requestFocus()
            }

        }
        // Done mirrors the phone field: it triggers the email button's click.
        requireView().findViewById<EditText>(R.id.input_emailAddress).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_email).performClick()
                return@setOnEditorActionListener true
            } else {
                return@setOnEditorActionListener false
            }
        }

    }


    /**
     * Back pops this fragment when the back stack has entries, otherwise it finishes the host
     * activity.
     */
    private fun setupToolbar(actionBarHeading: String){
        requireView().findViewById<TextView>(R.id.tvToolbarTitle).text = actionBarHeading
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            KeyboardHelper().hideKeyboard(activity = activity!!)
            if (fragmentManager!!.backStackEntryCount>0){
                fragmentManager!!.popBackStack()
            }else{
                activity!!.finish()
            }
        }
    }
    /**
     * Chooses the email or phone request by loginState and reads the field that the click handler
     * set just before.
     */
    private fun requestVerification(firstLogin : Boolean?) {
        when(loginState){

            "email" -> {
                // doOnSubscribe shows the spinner before the request starts, and doFinally
                // restores the button after success, error or disposal.
                verificationDisposable = viewModel.requestEmailVerificationCode(emailAddress)
                    .doOnSubscribe { showLoading() }
                    .doFinally { hideLoading() }
                    .subscribe(
                        {
                            // On success the host navigates to verification with the address and
                            // the "email" tag.
                            listener?.showVerificationFragment(emailAddress,"email",userName)
                        },
                        { error ->

                            Toaster.show(
                                context!!,
                                parseErrorMessage(error, getString(R.string.failed_requesting_email_verification)),
                                3
                            )
                            // After the toast, the stack trace is printed. Nothing navigates, so
                            // the user stays on this screen.
                            error.printStackTrace()
                        }
                    )
            }
            "phone" -> {
                // The button is disabled before subscribing. showLoading also disables it, and
                // hideLoading re-enables it when the request finishes.
                requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_phone).isEnabled = false
                // Sends the picker's country name code as well, which differs from the numeric
                // code already prefixed into phoneNumber.
                verificationDisposable = viewModel.requestPhoneVerificationCode(phoneNumber,firstLogin!!,isVerify,requireView().findViewById<CountryCodePicker>(R.id.input_countryCode).selectedCountryNameCode)
                    .doOnSubscribe { showLoading() }

                    .doFinally { hideLoading()
                    }
                    .subscribe(
                        { jsonElement ->
                            val isSuccess = "0"=="1"
                            if(isSuccess){
                                val data = jsonElement.asJsonObject.get("data")

                                val code = data.asJsonObject.get("code")

                                code?.asString?.let {
                                    Toast.makeText(context, it,
                                        Toast.LENGTH_SHORT).show()

                                }
                            }
                            // Navigates with the full number, the "phone" tag, the name and the
                            // picker's country name code.
                            listener?.showVerificationFragment(phoneNumber,"phone",userName,requireView().findViewById<CountryCodePicker>(R.id.input_countryCode).selectedCountryNameCode)
                        },
                        { error ->
                            val activity = context!!

                            // Logs a "request_code" analytics event with the error message as
                            // "reason" before showing the toast.
                            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                            val bundle = Bundle().apply{
                                putString("reason",error.message)
                            }
                            mFirebaseAnalytics.logEvent("request_code",bundle)
                            Toaster.show(
                                context!!,
                                parseErrorMessage(error, getString(R.string.failed_requesting_phone_verification)),
                                3
                            )
                            error.printStackTrace()
                        }
                    )
            }
        }

    }
    /**
     * For an HttpException it reads the error body as JSON and returns its "error" field, for
     * example {"error":"Too many attempts"} gives "Too many attempts". A body without that field,
     * or any other throwable, yields default. An exception while reading or parsing the body
     * returns that exception's message instead.
     */
    private fun parseErrorMessage(throwable: Throwable, default: String): String {
        var error: String?
        try {
            if(throwable is HttpException) {
                // Both the response and its error body are unwrapped with !!, and a null there
                // throws, which the catch below handles.
                val errorBody = throwable.response()!!.errorBody()!!.string()

                val jsonObject = JSONObject(errorBody)
                if (jsonObject.has("error"))
                    error = jsonObject.getString("error").toString()
                else
                    error = default

            }else{
                error = default
            }
        } catch (yex: Exception) {
            error = yex.message
        }

        return error!!
    }
    /**
     * Shows the progress bar for the active state, clears the button icon with resource 0, and
     * disables the button so it cannot be tapped again mid-request.
     */
    private fun showLoading(){
        when(loginState){

            "email" -> {
                requireView().findViewById<ProgressBar>(R.id.btn_progressBar_email).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_email).setImageResource(0)
                requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_email).isEnabled = false

            }
            "phone" -> {
                requireView().findViewById<ProgressBar>(R.id.btn_progressBar_phone).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_phone).setImageResource(0)
                requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_phone).isEnabled = false

            }
        }


    }
    /**
     * Reverses showLoading: it hides the progress bar, restores the arrow icon and re-enables the
     * button for the active state.
     */
    private fun hideLoading(){
        when(loginState){

            "email" -> {
                requireView().findViewById<ProgressBar>(R.id.btn_progressBar_email).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_email).setImageResource(R.drawable.arrow_next)
                requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_email).isEnabled = true

            }
            "phone" -> {
                requireView().findViewById<ProgressBar>(R.id.btn_progressBar_phone).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_phone).setImageResource(R.drawable.arrow_next)
                requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext_phone).isEnabled = true

            }
        }
    }

    /**
     * newInstance writes "loginState", "param1" and "param2", the exact keys onCreate reads.
     * isVerify defaults to false.
     */
    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment AccountInputFragment.
         */

        fun newInstance(
            state : String,
            isVerify: Boolean = false,
            name: String
        ) =
            AccountInputFragment().apply {
                arguments = Bundle().apply {
                    putString("loginState", state)
                    putBoolean("param1", isVerify)
                    putString("param2", name)
                }
            }
    }

    /**
     * With listener cleared, its safe-called navigation becomes a no-op after detach instead of
     * reaching the old activity.
     */
    override fun onDetach() {
        listener = null
        super.onDetach()
    }
    override fun onDestroyView() {
        // Disposal happens before super.onDestroyView, so doFinally's hideLoading can still find
        // the views through requireView.
        verificationDisposable?.dispose()
        super.onDestroyView()
    }
}
