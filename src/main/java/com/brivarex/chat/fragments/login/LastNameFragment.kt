/*
 * Collects a last name during login and passes it to the host activity. onAttach keeps the host as
 * an AuthNavigator, and the arrow button hides the keyboard, reads the field and calls
 * showNameFragment with its text.
 */
package com.brivarex.chat.fragments.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.brivarex.chat.persistence.AuthNavigator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText

/**
 * A simple [Fragment] subclass.
 * Use the [LastNameFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LastNameFragment : BaseFragment() {
    /**
     * Host activity, set in onAttach. The click handler dereferences it with !!, so the fragment
     * must be attached before the button is tapped.
     */
    private var callback: AuthNavigator? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Attaching to a host that is not an AuthNavigator throws RuntimeException, so this
        // fragment only works under such a host.
        if (context is AuthNavigator) {
            callback = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_last_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The field is read when the arrow is tapped, not cached. Whatever is typed at that
        // moment, including an empty string, is passed on unchanged.
        requireView().findViewById<FloatingActionButton>(R.id.btn_arrowNext).setOnClickListener {
            KeyboardHelper().hideKeyboard(activity!!)
            val input_lastName = requireView().findViewById<TextInputEditText>(R.id.input_lastName)
            callback!!.showNameFragment(input_lastName.text.toString())
        }
    }

    companion object  LastNameFactory{

        fun newInstance() = LastNameFragment()
    }
}
