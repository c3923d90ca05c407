/*
 * Shows sticker packs on a two-page pager and opens a bottom sheet with one pack's stickers when a
 * pack row is tapped. The view model's contactsSubject emits a pair of pack lists: the first
 * emission builds a StickersPagerAdapter, and later emissions refill that adapter in place. A tap
 * travels from PackViewHolder as a row position, through StickersPackAdapter, to the pager
 * adapter, which turns it into a StickerPack and hands it to showPackSheet. The load and sheet
 * subscriptions go into one CompositeDisposable, which is cleared in onDestroyView so they end
 * with the view.
 */
package com.brivarex.chat.fragments.stickers

import com.brivarex.chat.helpers.ioMainCompletable
import com.brivarex.chat.helpers.ioMainFlowable
import com.brivarex.chat.helpers.ioMainSingle
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.StickerAdapter
import com.brivarex.chat.entities.StickerPack
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.dialogs.WaitDialog
import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.bottomsheet.BottomSheetListener
import com.brivarex.chat.helpers.display.Toaster
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ContactsViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo
import kotlin.Pair

class StickersFragment : BaseFragment() {

    lateinit var viewModel: ContactsViewModel
    /**
     * Holds the subscriptions tied to the view. clear() disposes them but leaves the container
     * usable, so a recreated view can add new ones.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // context!! throws if the fragment has no context yet. ViewModelProviders.of(this, ...)
        // scopes the view model to this fragment, so it outlives configuration changes.
        val factory = AppViewModelFactory(context!!.applicationContext as App)
        viewModel = ViewModelProviders.of(this, factory).get(ContactsViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_stickers, container, false)
        return view
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupHeader()
        requireView().findViewById<TextView>(R.id.tvTitle).setText(R.string.stickers_title)

        // Each emission is a Pair of lists. pair.first feeds page 1 and pair.second feeds page 0.
        // Errors are only shown as a toast and logged, and the pager keeps whatever it showed
        // before.
        val disposable = viewModel.contactsSubject.ioMainFlowable()
            .subscribe({ pair ->

                if (requireView().findViewById<ViewPager>(R.id.viewPager).adapter == null) {
                    // The adapter is built only once per view. Later emissions go through
                    // updatePacks, which keeps the existing click subscriptions and the current
                    // page instead of resetting them.
                    requireView().findViewById<ViewPager>(R.id.viewPager).adapter =
                        StickersPagerAdapter(context!!, pair).also {
                            // Runs once, when the adapter is created, so each pack click reaches
                            // showPackSheet through a single subscription.
                            subscribePackClicks(it)
                        }
                } else {
                    (requireView().findViewById<ViewPager>(R.id.viewPager).adapter as StickersPagerAdapter).updatePacks(
                        pair
                    )
                }

            }, { error ->
                Toaster.show(
                    context!!,
                    getString(R.string.failed_to_load_sticker_data), 3
                )

                timber.log.Timber.d(error)
            })

        disposable.addTo(disposables)

        requireView().findViewById<ViewPager>(R.id.viewPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                    // Slide the tab indicator along with the pager by one button width
                    if (positionOffset != 0f) {
                        // The width used is that of myStickersBtn. The run receiver, the
                        // indicator, is not read inside the block. For example, an offset of 0.5
                        // with a 200 px button gives a translationX of 100. When the offset is
                        // exactly 0, translationX is left at its last value.
                        val width =
                            requireView().findViewById<View>(R.id.indicator).run {
                                requireView().findViewById<TextView>(R.id.myStickersBtn)
                                    .width
                            }
                        val offsetPixels = positionOffset * width
                        requireView().findViewById<View>(R.id.indicator).translationX =
                            offsetPixels
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {}

                override fun onPageSelected(position: Int) {}

            })

        // Tapping myStickersBtn selects page 1, the first list. Tapping lastStickersBtn below
        // selects page 0, the second list.
        requireView().findViewById<TextView>(R.id.myStickersBtn).let {
            it.setOnClickListener {
                requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
            }
        }

        requireView().findViewById<TextView>(R.id.lastStickersBtn).let {
            it.setOnClickListener {
                requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 0
            }
        }

        // Called last, after the pager listeners and tab buttons are wired.
        loadStickers()
    }

    @SuppressLint("CheckResult")
    private fun loadStickers() {
        // The success value is discarded, so only the progress bar and the error log react to this
        // call. The empty error consumer keeps an error that doOnError has already logged from
        // reaching RxJava's global error handler as an unhandled error.
        viewModel.countContacts().ioMainSingle()
            .doOnSubscribe {
                requireView().findViewById<ProgressBar>(R.id.progress).visibility =
                    View.VISIBLE
            }.doFinally {
                requireView().findViewById<ProgressBar>(R.id.progress).visibility =
                    View.GONE
            }.doOnError {
                timber.log.Timber.e(it)
            }.subscribe({}, {})
            .addTo(disposables)
    }

    /**
     * The back button posts a GO_BACK request on the view model's navEvents. The title set here is
     * the same string that onViewCreated sets again.
     */
    private fun setupHeader() {
        requireView().findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            viewModel.navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
        }

        requireView().findViewById<TextView>(R.id.tvTitle).let {
            it.text = getString(R.string.stickers_title)
        }

    }

    private fun subscribePackClicks(it: StickersPagerAdapter) {
        it.packClicks.subscribe {
            showPackSheet(it)
        }
    }

    private fun showPackSheet(pack: StickerPack) {

        // One wait dialog per opened sheet, shared by the add branch and the remove branch of the
        // action button.
        val waitDialog = WaitDialog(context!!)

        // The bottom sheet is passed only so the inflated view gets matching layout params.
        // Because attachToRoot is false, addSheet below does the actual attaching.
        val sheet = LayoutInflater.from(requireContext()).inflate(
            R.layout.fragment_sticker_pack,
            requireView().findViewById<BottomSheetLayout?>(R.id.bottomSheet),
            false
        ) as View

        // The subscription is kept in its own variable so that dismissing the sheet can cancel the
        // page load. Adding it to disposables as well means onDestroyView also cancels it.
        val packSubscription = viewModel.loadPage(pack.id).ioMainSingle()
            .doOnSubscribe {
                sheet.findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
            }.doFinally {
                sheet.findViewById<View>(R.id.progressBar).visibility = View.GONE
            }.subscribe({ stickers ->

                sheet.findViewById<RecyclerView>(R.id.stickersRecycler).let {
                    it.adapter =
                        StickerAdapter(it.context, R.layout.item_sticker_observed, stickers)
                    // Four stickers per row.
                    it.layoutManager = GridLayoutManager(it.context, 4)
                }

            }, { error ->

                timber.log.Timber.d(error, "Failed loading sticker for pack")
            })
            .addTo(disposables)


        sheet.findViewById<View>(R.id.actionBtn).setOnClickListener {

            // isMine chooses which view-model call runs: an owned pack is removed, any other is
            // added. On success, both branches refresh the list and close the sheet. The wait
            // dialog covers the call.
            if (pack.isMine) {

                // On failure the error is only logged, and the sheet stays open with its button
                // still active.
                viewModel.deleteContact(pack.id).ioMainCompletable()
                    .doOnSubscribe {
                        waitDialog.show()
                    }.doFinally {
                        waitDialog.dismiss()
                    }
                    .subscribe({
                        loadStickers()
                        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheet)
                            .close()
                    }, { error ->
                        timber.log.Timber.e(error, "Failed adding or removing sticker pack")
                    }).addTo(disposables)
            } else {
                viewModel.getContactDetails(pack.id).ioMainSingle()
                    .doOnSubscribe {
                        waitDialog.show()
                    }.doFinally {
                        waitDialog.dismiss()
                    }.subscribe({ s ->

                        loadStickers()
                        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheet)
                            .close()
                    }, { error ->
                        timber.log.Timber.e(error, "Failed adding or removing sticker pack")
                    }).addTo(disposables)

            }
        }

        sheet.findViewById<TextView>(R.id.packTitle).let {
            it.text = pack.title
        }

        // Only owned packs change the button, to the selected tab colour and the remove text.
        // Other packs keep the layout's own text and colour.
        if (pack.isMine) {
            sheet.findViewById<TextView>(R.id.actionBtn).let {
                it.setTextColor(
                    ContextCompat.getColor(
                        it.context,
                        R.color.colorTabTextSelected
                    )
                )
                it.setText(R.string.remove_s)
            }
        }

        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheet)
            .addSheet(sheet)
        // When the sheet is dismissed, the pack's page load is disposed, so stickers never arrive
        // into a sheet that is already gone.
        requireView().findViewById<BottomSheetLayout>(R.id.bottomSheet)
            .setListener(object : BottomSheetListener {
                override fun onDismissed(layout: BottomSheetLayout) {
                    packSubscription.dispose()
                }
            })

    }

    override fun onDestroyView() {
        // Cleared before super so that no callback touches requireView after the view is torn
        // down.
        disposables.clear()

        super.onDestroyView()
    }

    /**
     * Copies both incoming lists into mutable lists it owns. The two page adapters keep references
     * to those same lists, so updatePacks can refill them without building new adapters.
     */
    class StickersPagerAdapter(
        private val context: Context,
        pair: Pair<List<StickerPack>, List<StickerPack>>
    ) :
        PagerAdapter() {

        /**
         * Merges the position clicks from both page adapters into one stream of StickerPack
         * values.
         */
        val packClicks = PublishProcessor.create<StickerPack>()

        private val firstPacks = mutableListOf<StickerPack>()
            .also { it.addAll(pair.first) }
        private val secondPacks = mutableListOf<StickerPack>()
            .also { it.addAll(pair.second) }

        private val firstAdapter: StickersPackAdapter = StickersPackAdapter(context, firstPacks)
            .also {
                it.packClicks.subscribe {
                    // The position is looked up in firstPacks when the click happens, so after
                    // updatePacks it resolves against the new contents.
                    packClicks.onNext(firstPacks[it])
                }
            }

        private val secondAdapter: StickersPackAdapter = StickersPackAdapter(context, secondPacks)
            .also {
                it.packClicks.subscribe {
                    packClicks.onNext(secondPacks[it])
                }
            }

        /**
         * Each call builds a new RecyclerView, but every page reuses one of the two shared
         * adapters.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val recycler = RecyclerView(context)
            recycler.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // Page 0 shows the second list, page 1 the first one
            recycler.adapter = when (position) {
                0 -> secondAdapter
                else -> firstAdapter
            }

            recycler.layoutManager = LinearLayoutManager(context)

            container.addView(recycler)

            return recycler
        }

        /**
         * instantiateItem returns the page view itself as its key, so comparing the view with the
         * key is enough.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        /**
         * clear and addAll keep the same list objects the adapters hold. notifyDataSetChanged then
         * redraws every row, because no per-item change is computed.
         */
        fun updatePacks(pair: Pair<List<StickerPack>, List<StickerPack>>) {
            firstPacks.clear()
            firstPacks.addAll(pair.first)

            secondPacks.clear()
            secondPacks.addAll(pair.second)

            firstAdapter.notifyDataSetChanged()
            secondAdapter.notifyDataSetChanged()
        }

        override fun getCount(): Int {
            // Fixed at two pages, matching the two tab buttons.
            return 2
        }

    }

    /**
     * Emits row positions rather than packs, and the owner maps a position back to a pack in its
     * own list.
     */
    class StickersPackAdapter(
        private val context: Context,
        private val packs: List<StickerPack>
    ) :
        RecyclerView.Adapter<StickersPackAdapter.PackViewHolder>() {

        /**
         * One processor shared by every holder this adapter creates.
         */
        private val clicks = PublishProcessor.create<Int>()

        val packClicks: PublishProcessor<Int>
            get() = clicks

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackViewHolder {
            return PackViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.item_sticker_pack, parent, false), context, clicks
            )
        }

        override fun getItemCount(): Int {
            return packs.size
        }

        override fun onBindViewHolder(holder: PackViewHolder, position: Int) {
            holder.bindPack(packs[position])
        }

        class PackViewHolder(
            itemView: View,
            private val context: Context,
            val clickPublisher: PublishProcessor<Int>
        ) : RecyclerView.ViewHolder(itemView) {

            init {
                // The listener is set once per holder, not on each bind. adapterPosition is read
                // at click time, and NO_POSITION is skipped, since it means the row is being
                // removed or the data was just changed.
                itemView.findViewById<TextView>(R.id.actionBtn).setOnClickListener {
                    if (adapterPosition != RecyclerView.NO_POSITION) clickPublisher.onNext(adapterPosition)
                }
            }

            /**
             * Each bind creates a new StickerAdapter for the horizontal strip of the pack's
             * stickers.
             */
            fun bindPack(pack: StickerPack) {

                itemView.findViewById<TextView>(R.id.title).let {
                    it.text = pack.title
                }

                itemView.findViewById<RecyclerView>(R.id.stickersRecycler).let {
                    it.adapter =
                        StickerAdapter(context, R.layout.item_sticker_observed, pack.stickers)
                    it.layoutManager =
                        LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                }

                // Both branches set the text because holders are recycled. Setting only one branch
                // would leave a stale label from an earlier pack.
                if (pack.isMine) {
                    itemView.findViewById<TextView>(R.id.actionBtn)
                        .setText(R.string.remove_s)
                } else {
                    itemView.findViewById<TextView>(R.id.actionBtn)
                        .setText(R.string.add)
                }

            }
        }
    }

}
