/*
 * Hosts the conversation pager with its tab strip and starts the contact service once
 * READ_CONTACTS is available. onCreate builds the ContactViewModel, and onViewCreated links the
 * ViewPager and TabLayout and forwards drawer and new-chat taps to navEvents as
 * NavigationRequests. Each onStart sets permissionRequested and runs the permission check. That
 * check either loads contacts at once or asks for permissions with request code 1, and
 * onRequestPermissionsResult loads contacts once READ_CONTACTS comes back granted. viewModel is
 * assigned in onCreate, which runs before every path that reaches loadContacts.
 */
package com.brivarex.chat.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.ConversationPagerAdapter
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.NavigationRequest.Action.OPEN_DRAWER
import com.brivarex.chat.helpers.NavigationRequest.Action.START_CHAT
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ContactViewModel
import com.google.android.material.tabs.TabLayout
import io.reactivex.processors.PublishProcessor
import kotlinx.android.synthetic.main.fragment_all_conversations_tab.*
import kotlinx.android.synthetic.main.fragment_all_conversations_tab.view.*

class ChatsTabFragment : BaseFragment() {
    private lateinit var viewModel: ContactViewModel
    // Not assigned in this class; it must be set before the drawer or new-chat buttons are tapped,
    // or reading it throws UninitializedPropertyAccessException.
    lateinit var navEvents: PublishProcessor<NavigationRequest>

    // Gate for requestContactsPermission: onStart sets it and the API 23+ path clears it, so one
    // start triggers one check.
    private var permissionRequested = false
    private var pagerAdapter: ConversationPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = context!!.applicationContext as App
        app.diComponent.inject(this)
        val factory = AppViewModelFactory(app)
        // ViewModelProviders.of(this) scopes the model to this fragment, so the same instance is
        // returned across configuration changes.
        viewModel = ViewModelProviders.of(this, factory).get(ContactViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_all_conversations_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pagerAdapter = ConversationPagerAdapter(childFragmentManager)
        viewPager_container.adapter = pagerAdapter
        // The two listeners sync both ways: swiping the pager selects the matching tab, and
        // tapping a tab scrolls the pager.
        viewPager_container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager_container))

        //open the navigation drawer
        view.actionBar_nv.setOnClickListener { navEvents.onNext(NavigationRequest(OPEN_DRAWER)) }
        //open new chat page
        btn_fab.setOnClickListener { navEvents.onNext(NavigationRequest(START_CHAT)) }
    }

    override fun onStart() {
        super.onStart()

        // Set just before the call so the gate passes; since onStart runs on every return to the
        // foreground, the check repeats each time.
        permissionRequested = true
        requestContactsPermission()
    }

    private fun requestContactsPermission() {
        // Below API 23 permissions are granted at install time, so the else branch loads contacts
        // directly; on API 23+ with no activity attached nothing happens.
        if (permissionRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity != null) {
                permissionRequested = false
                val sendSmsPermission = ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_CONTACTS)
                if (sendSmsPermission != PackageManager.PERMISSION_GRANTED) {
                    val permissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.READ_CONTACTS)
                    // A request is made only when no rationale is due; if
                    // shouldShowRequestPermissionRationale returns true, contacts are neither
                    // requested nor loaded here.
                    if (!permissionRationale) {
                        requestPermissionsIfNeeded()
                    }
                } else {
                    loadContacts()
                }
            }

        } else {
            loadContacts()
        }

    }


    private fun requestPermissionsIfNeeded() {
        if (activity != null) {
            val readContactPermission =
                ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_CONTACTS)

            if (readContactPermission != PackageManager.PERMISSION_GRANTED) {
                // Asks for all three permissions in one dialog under request code 1, which
                // onRequestPermissionsResult matches; only READ_CONTACTS is checked beforehand.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.GET_ACCOUNTS
                    ), 1
                )
            }
        }

    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                // Pairs each permission with the result at the same index and returns at the first
                // missing result, so an empty grantResults does nothing. Example: READ granted and
                // WRITE denied calls loadContacts once, from the READ entry.
                permissions.forEachIndexed { index, permission ->
                    if (grantResults.size <= index) return
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        when (permission) {
                            Manifest.permission.READ_CONTACTS -> {
                                loadContacts()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun loadContacts() {
        // activity!! throws if the fragment is detached; the callers run from onStart or a
        // permission result.
        viewModel.startContactService(context, activity!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
    }
}
