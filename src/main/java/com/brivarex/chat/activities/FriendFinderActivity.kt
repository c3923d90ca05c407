/*
 * Hosts a navigation graph for finding friends and reacts to callbacks from the suggestion and
 * contact-sync fragments. Skip confirmation and sync completion move forward in the graph.
 * Skipping or picking users leaves for MainActivity and finishes this activity.
 */
package com.brivarex.chat.activities

import android.content.Intent
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.friendfinder.FriendSuggestFragment
import com.brivarex.chat.fragments.friendfinder.SyncContactsFragment

class FriendFinderActivity : BaseActivity(), FriendSuggestFragment.FragmentInteractionListener,
    SyncContactsFragment.SyncCallback {
    /**
     * Assigned in setupViews, which must run before any navigate call.
     */
    lateinit var ffNav: NavController

    override fun setupViews() {
        ffNav = Navigation.findNavController(this, R.id.navhost)
    }

    /**
     * Skip confirmation and sync completion both fire the same navigation action.
     */
    override fun onSkipConfirmed() {
        // navigation action id
        ffNav.navigate(2131361953)
    }

    override fun onSyncFinished() {
        ffNav.navigate(2131361953)
    }

    override fun readExtras() {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_friend_finder
    }

    override fun onSkip() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * The selected users travel to MainActivity under the "users" extra key.
     */
    override fun onUsersSelected(users: ArrayList<User2>) {
        startActivity(Intent(this, MainActivity::class.java).putExtra("users", users))
        finish()
    }

    /**
     * There is no super call, so the back button does nothing on this screen.
     */
    override fun onBackPressed() {
    }

}
