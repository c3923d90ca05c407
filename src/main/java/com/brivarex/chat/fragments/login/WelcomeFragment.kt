/*
 * Shows a welcome screen that greets the user by a name passed in the fragment arguments and
 * offers email, phone and Google sign-in. newInstance stores the name, onCreate reads it back,
 * onViewCreated renders the greeting and wires the buttons, and each button hands the name to the
 * host, which onAttach requires to be an AuthNavigator.
 */
package com.brivarex.chat.fragments.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.customviews.StyledIntroTextView
import com.brivarex.chat.persistence.AuthNavigator

/**
 * Bundle key shared by newInstance and onCreate for the user name.
 */
private const val ARG_PARAM1 = "param1"

class WelcomeFragment : BaseFragment() {
    /**
     * Set in onAttach and cleared in onDetach; the click handlers assert it is non-null.
     */
    private var listener: AuthNavigator? = null
    private var userName = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if arguments exist without this key, so create the fragment through
            // newInstance.
            userName = it.getString(ARG_PARAM1)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_welcome, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A blank name such as "  " falls back to the dear_user string; otherwise the trimmed name
        // fills the greeting format.
        view.findViewById<StyledIntroTextView>(R.id.tv_wellcome).text =
            getString(R.string.dear_user_welcome, userName.trim().ifEmpty { getString(R.string.dear_user) })


        view.findViewById<TextView>(R.id.btn_email).setOnClickListener {
            // Passes the untrimmed name, unlike the greeting above.
            listener!!.showAuthFragment("email", name = userName)
        }

        view.findViewById<TextView>(R.id.btn_phone).setOnClickListener {
            listener!!.showAuthFragment("phone", name = userName)
        }

        view.findViewById<LinearLayout>(R.id.btn_google).setOnClickListener {
            listener!!.startGoogleSignIn(userName)
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host that is not an AuthNavigator fails at attach time.
        if (context is AuthNavigator) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }



    companion object {

        fun newInstance(name: String) =
            WelcomeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, name)
                }
            }
    }
}
