/*
 * Shows a settings screen with a header (the session user's full name and rounded photo) above a
 * list of setting rows built from that user. onCreate must run first, because it injects navEvents
 * and obtains the view model that setupViews reads. Scrolling the list drives an unstarted
 * ValueAnimator by hand, fading and sliding the header in. Row clicks reach ItemClickConsumer,
 * which either emits a NavigationRequest on navEvents or starts phone verification. A successful
 * verification result rewrites the phone row and refreshes the list.
 */
package com.brivarex.chat.fragments.setting

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.activities.VerifyPhoneActivity
import com.brivarex.chat.adapters.SettingRow
import com.brivarex.chat.adapters.UserSettingsAdapter
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.SettingsCategory
import com.brivarex.chat.helpers.applyRoundedDrawable
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.UserSessionViewModel
import timber.log.Timber
import io.reactivex.functions.Consumer
import javax.inject.Inject

class MainSettingFragment:BaseFragment() {
    @Inject
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>
    private lateinit var viewModel: UserSessionViewModel
    /**
     * Built in setupViews. ItemClickConsumer indexes it by clicked position, and onActivityResult
     * treats index 1 as the phone row.
     */
    private lateinit var settingItems: List<SettingRow>
    companion object{
        // Request code passed when VerifyPhoneActivity is started; onActivityResult reacts only to
        // this code with RESULT_OK.
        const val REQ_EDIT_PHONE=1022
    }
    /**
     * One value serves as the header's starting downward shift, the animator's end value, its
     * duration in milliseconds and the scroll threshold.
     */
    val translationOffset=dpToPx(50)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection has to happen here, before onViewCreated, because setupViews and the click
        // listeners read navEvents and viewModel.
        val activity2=context!!.applicationContext as App
        activity2.diComponent.inject(this)
        val factory= AppViewModelFactory(activity2)
        viewModel= ViewModelProviders.of(this,factory).get(UserSessionViewModel::class.java)
    }
    override fun onCreateView(
        inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View?{
    val view=      inflater.inflate(2131558546, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
        requireView().findViewById<ImageView>(R.id.settingBtn).setOnClickListener {
            navEvents.onNext(
                NavigationRequest(NavigationRequest.NavEvent.OPEN_UPDATE_PROFILE)
            )
        }
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }
    }

    private fun setupViews(view: View) {
        // Throws if the session holds no user, so this screen assumes a user is already loaded.
        val user=viewModel.userSession.user!!
        settingItems = listOf(
            SettingRow(user.username,context!!.getString(R.string.username),SettingsCategory.USER_DATA,R.drawable.person),
            SettingRow(user.phone,context!!.getString(R.string.phone),SettingsCategory.USER_DATA,R.drawable.phone_android),
            SettingRow(user.bio,context!!.getString(R.string.bio),SettingsCategory.USER_DATA,R.drawable.bio),
            SettingRow(context!!.getString(R.string.notification),context!!.getString(R.string.enabled),SettingsCategory.NOTIFICATIONS,R.drawable.notification),
            SettingRow(context!!.getString(R.string.data_and_storage),context!!.getString(R.string.enabled),SettingsCategory.STORAGE,R.drawable.storage),
            SettingRow(context!!.getString(R.string.privacy_and_security),context!!.getString(R.string.enabled),SettingsCategory.PRIVACY,R.drawable.privacy),
            SettingRow(context!!.getString(R.string.stickers),context!!.getString(R.string.enabled),SettingsCategory.STICKERS,R.drawable.sticker),
            )
        // The header starts invisible and pushed down by translationOffset; scrolling brings it up
        // to full opacity at its resting place.
        requireView().findViewById<TextView>(R.id.userName).alpha = 0f
        requireView().findViewById<TextView>(R.id.userSubTitle).alpha = 0f
        requireView().findViewById<ImageView>(R.id.userPhoto).alpha = 0f
        requireView().findViewById<TextView>(R.id.userName).translationY = translationOffset.toFloat()
        requireView().findViewById<TextView>(R.id.userSubTitle).translationY = translationOffset.toFloat()
        requireView().findViewById<ImageView>(R.id.userPhoto).translationY = translationOffset.toFloat()

        // Never started; the scroll listener sets currentPlayTime directly, so the header
        // animation follows scroll position instead of running on its own.
        val animator = ValueAnimator.ofFloat(0f, translationOffset.toFloat())
        animator.addUpdateListener {
            requireView().findViewById<TextView>(R.id.userName).alpha =
                it.animatedFraction
            requireView().findViewById<TextView>(R.id.userSubTitle).alpha =
                it.animatedFraction
            requireView().findViewById<ImageView>(R.id.userPhoto).alpha =
                it.animatedFraction
            // For example, with translationOffset 150 and play time 75, animatedValue is 75, so
            // translationY is 150 - 75 = 75 and alpha is 0.5.
            requireView().findViewById<TextView>(R.id.userName).translationY =
                translationOffset.toFloat() - it.animatedValue as Float

            requireView().findViewById<TextView>(R.id.userSubTitle).translationY =
                translationOffset.toFloat() - it.animatedValue as Float

            requireView().findViewById<ImageView>(R.id.userPhoto).translationY =
                translationOffset.toFloat() - it.animatedValue as Float
        }
        // Making duration equal the end value maps one pixel of scroll to one millisecond of play
        // time and one unit of animatedValue.
        animator.duration = translationOffset.toLong()

        requireView().findViewById<TextView>(R.id.userName).text = user.fullName
        GlideApp.with(this)
            .load(user)
            .applyRoundedDrawable(
                    dpToPx(15)
            ).into(requireView().findViewById<ImageView>(R.id.userPhoto))

        val rvAdapter = UserSettingsAdapter(
                context!!,
                user,
                settingItems
        )
        // Each row click emits a position, which the consumer routes using both this adapter and
        // the fragment's settingItems.
        rvAdapter.clickPublisher.subscribe(ItemClickConsumer(rvAdapter,this))
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = rvAdapter
            layoutManager = LinearLayoutManager(this@MainSettingFragment.context)
            // The header animation follows the list's scroll distance
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Running total of vertical scroll. It approximates how far the list has moved
                // from the top.
                private var scrollOffset: Long = 0
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    scrollOffset += dy

                    // Below the threshold the play time equals the scroll total. For example, a
                    // total of 40 with an offset of 150 shows the header at fraction 40/150 of its
                    // path.
                    if (scrollOffset < translationOffset) {
                        animator.currentPlayTime = scrollOffset
                    } else if (scrollOffset > translationOffset) {
                        // Past the threshold the animation is pinned to its end once, and later
                        // scrolls skip the redundant set. A total exactly equal to the offset
                        // changes nothing.
                        if (animator.currentPlayTime != translationOffset.toLong()) {
                            animator.currentPlayTime = translationOffset.toLong()
                        }
                    }
                }
            })
        }


    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode==REQ_EDIT_PHONE&&resultCode== Activity.RESULT_OK){
            Timber.d("")
            // The session user is read again here, since verification is expected to have stored
            // the new phone, and the new value is copied into the phone row's title.
            settingItems[1].title=viewModel.userSession.user!!.phone
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
        }
    }

    class ItemClickConsumer(val adapter: UserSettingsAdapter,val fragment:MainSettingFragment):Consumer<Int>{
        override fun accept(t: Int) {
            // Rows outside USER_DATA open their own settings category, so only the user-data rows
            // reach the branches below.
            if(fragment.settingItems[t].setting!=SettingsCategory.USER_DATA){
                fragment.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_SETTINGS,fragment.settingItems[t].setting))
            }else if(t!=adapter.noneViewType){
                if(t==adapter.selectedPosition)
                    fragment.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_EDIT_USERNAME_BIO,adapter.selectedPosition))
                else if(t==adapter.headerViewType){
                    // Verification starts only when the user has no phone; with a phone already
                    // set, the click does nothing.
                    if(fragment.viewModel.userSession.user?.phone.isNullOrEmpty()){
                        val intent= Intent(fragment.activity!!, VerifyPhoneActivity::class.java)
                        fragment.startActivityForResult(intent,REQ_EDIT_PHONE)
                    }
                }else if(t==adapter.footerViewType){
                    fragment.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_EDIT_USERNAME_BIO,adapter.footerViewType))
                }
                else {
                    // Any other user-data position opens the user's photos, keyed by userId.
                    fragment.navEvents.onNext(
                        NavigationRequest(
                            NavigationRequest.NavEvent.OPEN_USER_PHOTOS,
                            fragment.viewModel.userSession.user!!.userId
                        )
                    )
                }
            }
        }

    }
}
