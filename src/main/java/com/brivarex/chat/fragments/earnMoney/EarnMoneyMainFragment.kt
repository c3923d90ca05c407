/*
 * Shows the earn-money screen: the user's avatar and name, point and star totals, a countdown for
 * the current period, and the points each task awards. onCreate obtains the EarnMoneyViewModel.
 * onViewCreated wires the click handlers and starts loadMakeMoneyTasks, whose result fills the
 * award labels and starts the countdown. onClick matches the clicked view against children looked
 * up from the root view, then shares referral text, sends it by SMS or hands navigation to the
 * view model. remaindedSeconds is written on each countdown tick and read when the award image is
 * clicked, and onDestroyView stops the timer and the load subscription.
 */
package com.brivarex.chat.fragments.earnMoney

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Telephony
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.GlideApp
import com.brivarex.chat.helpers.applyRoundedDrawable
import com.brivarex.chat.helpers.dialogs.LoadingDialog
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.helpers.dpToPx
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.helpers.loadAvatar
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.EarnMoneyViewModel
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * One listener serves every task row, so each row's behaviour is chosen in onClick by comparing
 * the clicked view with each row.
 */
class EarnMoneyMainFragment : BaseFragment(), View.OnClickListener {

    private lateinit var viewModel: EarnMoneyViewModel

    /**
     * Holds the task-load subscription, cleared in onDestroyView so its callbacks cannot reach a
     * destroyed view.
     */
    private val disposables = CompositeDisposable()
    private val viewDisposables = CompositeDisposable()

    /**
     * Handle for the one-second countdown stream, kept so that both the tick itself and
     * onDestroyView can stop it.
     */
    private var timerSubscription: Disposable? = null

    /**
     * Seconds left in the period as of the latest tick. It is reset to 0 when a countdown starts
     * and stays 0 until the first tick, one second later.
     */
    private var remaindedSeconds=0L
    /**
     * Built on first use, which happens in doOnSubscribe, so a context must be attached then;
     * later loads reuse the same dialog.
     */
    private val loadingDialog by lazy {
        LoadingDialog(context!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Scoped to this fragment through the provider; the application must be an App instance or
        // the cast throws.
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(context!!.applicationContext as App))
                .get(EarnMoneyViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_earn_money_main, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupHeader(view)

        view.findViewById<View>(R.id.viewInviteFriends).setOnClickListener(this)
        view.findViewById<View>(R.id.viewCreateGroup).setOnClickListener(this)
        view.findViewById<View>(R.id.viewCreateChannel).setOnClickListener(this)
        view.findViewById<View>(R.id.viewSecretChat).setOnClickListener(this)
        view.findViewById<View>(R.id.viewStartChat).setOnClickListener(this)
        view.findViewById<View>(R.id.viewCheckIn).setOnClickListener(this)
        view.findViewById<View>(R.id.viewAdsVideo).setOnClickListener(this)
        view.findViewById<View>(R.id.viewRateAndComment).setOnClickListener(this)
        view.findViewById<View>(R.id.viewInviteBySms).setOnClickListener(this)
        view.findViewById<View>(R.id.viewPromoteInstagram).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.viewAward).setOnClickListener(this)

        // Requires a logged-in user, since user is force-unwrapped here.
        viewModel.userSession.user!!.apply {
            view.findViewById<ImageView>(R.id.imgUserAvatar).loadAvatar(photo, fullName, userId)
            view.findViewById<TextView>(R.id.tvName).text = fullName
        }

        // The dialog is shown on subscribe and dismissed in doFinally, so it closes on success, on
        // error and on disposal alike.
        disposables.add(viewModel.loadMakeMoneyTasks()
                .ioMainSingle()
                .doOnSubscribe {
                    loadingDialog.show()
                }
                .doFinally {
                    loadingDialog.dismiss()
                }
                .subscribe({

                    // A missing user, rank or sum shows "0"; for example, a user whose rank is
                    // null gets "0" in tvPoint.
                    view.findViewById<TextView>(R.id.tvPoint).text =it.user?.rank?.toString()?:"0"
                    view.findViewById<TextView>(R.id.tvStar).text =it.user?.sum?.toString()?:"0"

                    // Starts the timer from the period bounds in the response; startCountdown
                    // treats their difference as seconds.
                    startCountdown(it.time.start,it.time.end)


                    val award=it.tasks
                    // The award image gets 15 dp rounded corners, converted to pixels, with the
                    // mission placeholder shown while it loads.
                    GlideApp
                            .with(context!!)
                            .load(it.image?.thumb?:"")
                            .applyRoundedDrawable(dpToPx(15))
                            .placeholder(
                                    ContextCompat.getDrawable(
                                            context!!,
                                            R.drawable.mission_loading
                                    )
                            )
                            .into(view.findViewById<ImageView>(R.id.viewAward))


                    // Each known tag fills one award label, and tags not listed are skipped. If a
                    // tag appears twice, the later task's points win. Labels with no matching task
                    // keep their layout text.
                    for (k in award){
                        when(k.tag){
                            "invite_friends_sms"->{
                                view.findViewById<TextView>(R.id.tvInviteBySmsAward).text =getString(R.string.s_point,k.point.toString())
                            }
                            "create_secret_chat"->{
                                view.findViewById<TextView>(R.id.tvSecretChatAward).text =getString(R.string.s_point,k.point.toString())
                            }
                            "create_chat"->{
                                view.findViewById<TextView>(R.id.tvStartChatAward).text =getString(R.string.s_point,k.point.toString())
                            }
                            "create_channel"->{
                                view.findViewById<TextView>(R.id.tvCreateChannelAward).text =getString(R.string.s_point,k.point.toString())
                            }
                            "rate"->{
                                view.findViewById<TextView>(R.id.tvRateAndCommentAward).text =getString(R.string.s_point,k.point.toString())
                            }
                            "invite_friends_link"->{
                                view.findViewById<TextView>(R.id.tvInviteAward).text =getString(R.string.s_point,k.point.toString())
                            }
                            "invite_friends_instagram"->{
                                view.findViewById<TextView>(R.id.tvPromoteInstagramAward).text =getString(R.string.s_point,k.point.toString())
                            }
                            "video_ads"->{
                                view.findViewById<TextView>(R.id.tvAdsVideoAward).text =getString(R.string.s_point,k.point.toString())
                            }
                            "check_in"->{
                                view.findViewById<TextView>(R.id.tvCheckInAward).text =getString(R.string.s_point,k.point.toString())
                            }
                            "create_group"->{
                                view.findViewById<TextView>(R.id.tvCreateGroupAward).text =getString(R.string.s_point,k.point.toString())
                            }

                        }
                    }

                },{
                    // Failures are logged and reported to the user with a generic error toast.
                    timber.log.Timber.d(it)
                    Toaster.show(context!!, getString(R.string.ERROR2), 3);
                }))

    }

    override fun onClick(v: View) {

        // Each branch looks its view up again and compares it with v. If the fragment has no view,
        // every lookup is null, so no branch matches the non-null v.
        when(v){

            this@EarnMoneyMainFragment.view?.findViewById<View>(R.id.viewInviteFriends) -> {

                // The referral text is built from the user's refLink, so a logged-in user is
                // required.
                val link="invite.example/${viewModel.userSession.user!!.refLink}"
                val headerMessage=getString(R.string.app_name)
                val chooserMessage=getString(R.string.share_link_with)
                shareInviteLink(link,headerMessage,chooserMessage)
            }

            this@EarnMoneyMainFragment.view?.findViewById<View>(R.id.viewCreateGroup) -> {

                viewModel.startGroup()
            }

            this@EarnMoneyMainFragment.view?.findViewById<View>(R.id.viewCreateChannel) -> {

                viewModel.startChannel()
            }

            this@EarnMoneyMainFragment.view?.findViewById<View>(R.id.viewSecretChat) -> {

            }

            this@EarnMoneyMainFragment.view?.findViewById<View>(R.id.viewStartChat) -> {
                viewModel.startChat()
            }

            this@EarnMoneyMainFragment.view?.findViewById<View>(R.id.viewCheckIn) -> {

            }

            this@EarnMoneyMainFragment.view?.findViewById<View>(R.id.viewAdsVideo) -> {

            }

            this@EarnMoneyMainFragment.view?.findViewById<View>(R.id.viewRateAndComment) -> {

            }

            this@EarnMoneyMainFragment.view?.findViewById<View>(R.id.viewInviteBySms) -> {
                // On API 19 and up, the text goes out as a plain-text send intent, pinned to the
                // default SMS app when one is set; otherwise the system resolves the intent.
                if (android.os.Build.VERSION.SDK_INT>=19){
                    val smsPackage = Telephony.Sms.getDefaultSmsPackage(activity)
                    val smsIntent = Intent(Intent.ACTION_SEND)
                    smsIntent.type = "text/plain"
                    smsIntent.putExtra("sms_body", "invite.example/${viewModel.userSession.user!!.refLink}")

                    if (smsPackage != null) {
                        smsIntent.`package` = smsPackage
                    }

                    activity!!.startActivity(smsIntent)
                }else{

                    // Below API 19, an sms: URI is opened with the same text in the sms_body
                    // extra.
                    val sendIntent = Intent(Intent.ACTION_VIEW)
                    sendIntent.data= Uri.parse("sms:")
                    sendIntent.putExtra("sms_body", "invite.example/${viewModel.userSession.user!!.refLink}")
                    activity!!.startActivity(sendIntent)
                }
            }

            this@EarnMoneyMainFragment.view?.findViewById<View>(R.id.viewPromoteInstagram) -> {
                val imagePath = Environment.getExternalStorageDirectory().toString()+" + /myPhoto.jpg"




            }

            this@EarnMoneyMainFragment.view?.findViewById<ImageView>(R.id.viewAward) -> {
                // Passes the seconds left at the last tick, which is 0 if no tick has arrived yet.
                viewModel.openEarnMoney(remaindedSeconds)
            }
        }
    }

    /**
     * Wraps a plain-text send intent in a chooser, with title as the subject and link as the body
     * text.
     */
    private fun shareInviteLink(link: String, title: String, chooserTitle: String) {

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TEXT, link)
        startActivity(Intent.createChooser(intent, chooserTitle))


    }

    /**
     * The back button delegates to the view model, and the title comes from the appName string
     * resource.
     */
    private fun setupHeader(view: View) {

        view.findViewById<ImageView>(R.id.backBtn)
                .setOnClickListener {
                    viewModel.goBack()
                }

        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = (context!!.getString(R.string.appName))

    }

    // Ticks once a second and shows the time left until the end of the period as days, hours, minutes and seconds.
    private fun startCountdown(start:Long ,end:Long) {
        // These locals are captured and updated by the tick lambda below.
        var seconds = 0L
        var minutes = 0L
        var hours = 0L
        var days = 0L
        remaindedSeconds = 0L

        // interval emits 0, 1, 2 and so on, the first after one second. Ticks are observed on the
        // main thread because they write to views.
        Flowable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Remaining time is the period length minus the elapsed ticks. Example: start
                    // 1000 and end 91061 give 90061 at tick 0, which splits into days 1 (86400),
                    // then 3661 left gives hours 1, then 61 gives minutes 1 and seconds 1.
                    remaindedSeconds = end-start-it
                    // Because 86400 and 3600 are multiples of 60, the chained remainders here
                    // equal remaindedSeconds % 60.
                    seconds = remaindedSeconds%86400%3600%60
                    minutes = remaindedSeconds%86400%3600/60
                    hours = remaindedSeconds%86400/3600
                    days = remaindedSeconds/86400
                    // view!! throws if a tick arrives with no view, so the timer must be disposed
                    // before the view goes away.
                    this@EarnMoneyMainFragment.view!!.findViewById<TextView>(R.id.tvSec).text=seconds.toString()
                    this@EarnMoneyMainFragment.view!!.findViewById<TextView>(R.id.tvMin).text=minutes.toString()
                    this@EarnMoneyMainFragment.view!!.findViewById<TextView>(R.id.tvHour).text=hours.toString()
                    this@EarnMoneyMainFragment.view!!.findViewById<TextView>(R.id.tvDay).text=days.toString()

                    // All four fields are at or below zero exactly when remaindedSeconds ≤ 0, so
                    // the stream stops at zero. If end ≤ start, it stops on the first tick after
                    // showing zero or negative numbers.
                    if (seconds<=0&&minutes<=0&&hours<=0&&days<=0)timerSubscription?.dispose()
                }
                ?.apply {
                    // The handle is stored as soon as subscribe returns, one second before the
                    // first tick could need it to dispose.
                    this@EarnMoneyMainFragment.timerSubscription = this
                }
    }

    override fun onDestroyView() {
        // The timer is stopped before the view is torn down so that no tick reaches view!!
        // afterwards.
        timerSubscription?.dispose()
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Cleared only when the fragment itself is destroyed, which is later than onDestroyView.
        viewDisposables.clear()
        super.onDestroy()
    }



}
