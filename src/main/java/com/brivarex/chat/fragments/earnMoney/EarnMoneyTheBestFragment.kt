/*
 * Shows a paged, ranked list of users, a countdown to a deadline, and a pinned row for the current
 * user's own entry. onCreate gets the view model, reads the countdown length from the arguments
 * and records a start timestamp. onViewCreated then sets up the header, the list, the ticking
 * timer and the first page, in that order. Each fetched page is appended to the view model's users
 * list, which was handed to the adapter at setup, and the adapter is then notified. pageLoading
 * stops fetches from overlapping, and onDestroyView ends the timer and the page subscriptions.
 */
package com.brivarex.chat.fragments.earnMoney

import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.helpers.loadAvatar
import android.annotation.SuppressLint
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.StoryUsersAdapter
import com.brivarex.chat.entities.User2
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.dialogs.LoadingDialog
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.MakeMoneyViewModel
import timber.log.Timber
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit

class EarnMoneyTheBestFragment : BaseFragment() {

    private val loadingDialog by lazy { LoadingDialog(context!!) }
    // my rank
    private var myRank = 0

    private lateinit var viewModel: MakeMoneyViewModel
    private var timerDisposable: Disposable? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: StoryUsersAdapter? = null
    /**
     * Index of the next page to request. It grows only after a successful fetch, so a failed page
     * is requested again on the next load.
     */
    private var pageNumber = 0
    /**
     * True while a fetch is in flight. It is reset on success, on error and in onDestroyView, so a
     * cancelled fetch cannot block later loads.
     */
    private var pageLoading = false
    /**
     * Elapsed-realtime stamp from onCreate. It lets a countdown started later subtract the time
     * already spent.
     */
    private var startTime = 0L

    /**
     * Seconds remaining when the fragment was created. It stays 0 when the "TimeLaps" argument is
     * absent.
     */
    private var timeLapse = 0L
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this, AppViewModelFactory(context!!.applicationContext as App)).get(MakeMoneyViewModel::class.java)
        arguments?.let { timeLapse = it.getLong("TimeLaps") }
        startTime = SystemClock.elapsedRealtime()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_make_money_the_best, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupHeader(view)

        setupRecyclerView()

        startCountdown()

        loadNextPage()
    }

    private fun setupHeader(view: View) {
        with(view) {
            findViewById<ImageView>(R.id.backBtn).setOnClickListener {
                viewModel.goBack()
            }

            findViewById<TextView>(R.id.tvTitle).text = this@EarnMoneyTheBestFragment.context!!.getString(R.string.title_the_best)

        }
    }

    private fun startCountdown() {
        var secLeft = 0L
        var minuteLeft = 0L
        var hourLeft = 0L
        var dayLeft = 0L
        // Whole seconds since onCreate, fixed when the timer starts. For example, 2500 ms gives 2.
        // A recreated view therefore resumes from the correct remaining time.
        val offset = (SystemClock.elapsedRealtime() - startTime) / 1000

        // The interval emits 0, 1, 2, … one second apart, and the first tick comes after one
        // second.
        timerDisposable = Observable.interval(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    //store current values of time
                    val secondsLeft = timeLapse - offset - it
                    // Worked example: secondsLeft 90061 gives 1 day (90061/86400), 1 hour
                    // (3661/3600), 1 minute (61/60) and 1 second.
                    secLeft = secondsLeft % 86400 % 3600 % 60
                    minuteLeft = secondsLeft % 86400 % 3600 / 60
                    hourLeft = secondsLeft % 86400 / 3600
                    dayLeft = secondsLeft / 86400

                    requireView().findViewById<TextView>(R.id.tvSec).text = secLeft.toString()
                    requireView().findViewById<TextView>(R.id.tvMin).text = minuteLeft.toString()
                    requireView().findViewById<TextView>(R.id.tvHour).text = hourLeft.toString()
                    requireView().findViewById<TextView>(R.id.tvDay).text = dayLeft.toString()

                    // Kotlin's % keeps the sign, so a non-positive secondsLeft makes every part
                    // zero or negative. The timer then stops on that tick, including the first
                    // tick when timeLapse is already 0.
                    if (secLeft <= 0 && minuteLeft <= 0 && hourLeft <= 0 && dayLeft <= 0)
                        timerDisposable?.dispose()
                }

    }

    private fun setupRecyclerView() {
        layoutManager = LinearLayoutManager(context!!)

        // The adapter gets the view model's list itself, and the session must hold a user or the
        // !! throws.
        adapter = StoryUsersAdapter(context!!,
                viewModel.currentList.users,
                viewModel.userSession.user!!.userId)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).let {
            it.layoutManager = layoutManager
            it.adapter = adapter
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // This flag is true only after the scroll event that triggered a load and returns
                // to false on the next event. Overlap is actually prevented by pageLoading inside
                // loadNextPage.
                private var isLoading = false

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // load the next page once the end of the list is reached
                    isLoading = if (!isLoading && layoutManager!!.findFirstVisibleItemPosition() + layoutManager!!.childCount >= layoutManager!!.itemCount) {
                        loadNextPage()
                        true
                    } else {
                        false
                    }

                    // myRank is a zero-based position, since the row shows rank + 1. The pinned
                    // row hides once that position is at or above the last visible one.
                    if (layoutManager!!.findLastVisibleItemPosition() >= myRank)
                        requireView().findViewById<View>(R.id.incMyItem).visibility = View.GONE
                    else
                        requireView().findViewById<View>(R.id.incMyItem).visibility = View.VISIBLE
                }
            })
        }
    }

    private fun loadNextPage() {
        if (pageLoading) return
        pageLoading = true
        viewModel.fetchMakeMoneyList(pageNumber).ioMainSingle().subscribe({
            pageLoading = false
            // The list is appended before pageNumber is incremented and the adapter is notified.
            viewModel.currentList.users.addAll(it!!.users)
            pageNumber++

            adapter!!.notifyDataSetChanged()

            bindMyItem(it.user)


        }, {
            pageLoading = false
            Timber.e(it)
            Toaster.show(context!!, getString(R.string.ERROR2), Toaster.ERROR)
        }).addTo(disposables)
    }

    /**
     * A null user leaves myRank and the pinned row unchanged. Otherwise the row is shown only
     * while the list still has items below the visible area.
     */
    private fun bindMyItem(user: User2?) {

        user?.let {
            myRank = it.rank
            if (hasMoreItems()) {
                requireView().findViewById<View>(R.id.incMyItem).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.incMyItem).let {
                    it.findViewById<ImageView>(R.id.imgPhoto).loadAvatar(user.photo, user.fullName, user.userId, 0)
                    it.findViewById<TextView>(R.id.tvName).text = if (user.fullName.trim().isNotEmpty()) user.fullName else getString(R.string.empty_name_profile)
                    it.findViewById<TextView>(R.id.tvNumber).text = (user.rank + 1).toString()
                    it.findViewById<TextView>(R.id.tvRate).text = user.sum.trim()

                    it.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorMyItem))
                }
            } else
                requireView().findViewById<View>(R.id.incMyItem).visibility = View.GONE
        }
    }

    /**
     * True when the last visible position is before the final adapter item. It is false when there
     * is no layout manager or adapter.
     */
    private fun hasMoreItems() = layoutManager?.let {
        if (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter != null) {
            it.findLastVisibleItemPosition() < (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount - 1)
        } else {
            false
        }
    } ?: false

    override fun onDestroyView() {
        timerDisposable?.dispose()
        // clear() rather than dispose() keeps the composite usable for subscriptions made after
        // the view is recreated.
        disposables.clear()
        pageLoading = false
        super.onDestroyView()
    }

}
