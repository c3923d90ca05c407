/*
 * Shows a sticker picker that loads sticker packs through the view model's loadContacts stream and
 * shows loading indicators while the request runs. Every pack arrives deselected;
 * PacksLoadedConsumer then fills a horizontal strip of pack icons and a five-column grid of all
 * stickers flattened in pack order. Tapping a pack marks it as the only selected pack and scrolls
 * the grid to that pack's first sticker. Tapping a sticker pushes a SEND pair onto the companion's
 * actionSubject. The settings text pushes EXIT there before asking for sticker settings. Because
 * the processor lives in the companion, hosts subscribe there rather than to a fragment.
 */
package com.brivarex.chat.fragments.stickers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.adapters.StickerAdapter
import com.brivarex.chat.entities.Sticker
import com.brivarex.chat.entities.StickerPack
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.SettingsCategory
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.ContactsViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import io.reactivex.rxkotlin.addTo

class StickersFragment2 : BaseFragment() {

    /**
     * State shared across the class, so a host can reach the fragment and its events without
     * holding a reference.
     */
    companion object {
        private val INSTANCE =
            StickersFragment2()

        // Emits sticker sends and exit requests to whoever hosts this embed.
        val actionSubject: PublishProcessor<Pair<ActionType, Sticker?>> = PublishProcessor.create()

        /**
         * Returns the single object built when the companion loads, so every caller gets the same
         * fragment.
         */
        val instance get() = INSTANCE
    }

    private lateinit var viewModel: ContactsViewModel
    /**
     * Holds only the pack-loading subscription; its callbacks call requireView, so they must stop
     * before the view goes away.
     */
    private val disposables = CompositeDisposable()

    enum class ActionType {
        SEND,
        EXIT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this.context
        // Needs the fragment attached, since context is forced non-null and cast to the App class.
        val application = context!!.applicationContext as App
        val factory =
            AppViewModelFactory(
                application
            )
        // Scoped to this fragment, so the same view model survives later view recreations.
        viewModel = ViewModelProviders.of(this, factory)[ContactsViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(2131558564, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val flowable = viewModel.loadContacts()
        val disposable =
            flowable
                .ioMainSingle()
                .doOnSubscribe {
                    requireView().findViewById<TextView>(R.id.loadingText).visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                }
                .doFinally {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.loadingText).visibility = View.GONE
                }
                .doOnSuccess(ClearSelectionConsumer)
                .subscribe(PacksLoadedConsumer(this), ErrorConsumer)

        disposable.addTo(disposables)

        requireView().findViewById<TextView>(R.id.stickerSettings).setOnClickListener {
            // EXIT goes out before the navigation request, so a host can close the embed first.
            actionSubject.onNext(Pair(ActionType.EXIT, null))
            viewModel.navEvents.onNext(
                NavigationRequest(
                    NavigationRequest.NavEvent.OPEN_SETTINGS,
                    SettingsCategory.STICKERS
                )
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear rather than dispose leaves the container usable when a new view is created.
        disposables.clear()
    }

    object ClearSelectionConsumer : Consumer<List<StickerPack>> {
        override fun accept(packs: List<StickerPack>) {
            packs.forEach { it.selected = false }
        }
    }

    object ErrorConsumer :
        Consumer<Throwable> {
        override fun accept(t: Throwable) {
            timber.log.Timber.d(t, "failed loading sticker into sticker embed fragment")
        }
    }

    class PacksLoadedConsumer(val fragment: StickersFragment2) :
        Consumer<List<StickerPack>> {
        override fun accept(packs: List<StickerPack>) {

            // With no packs, only the message and the settings link are shown, and neither
            // recycler gets an adapter.
            if (packs.isEmpty()) {
                fragment.requireView().findViewById<TextView>(R.id.noStickersText).visibility = View.VISIBLE
                fragment.requireView().findViewById<TextView>(R.id.stickerSettings).visibility = View.VISIBLE
                return
            }

            // Packs holding 3 and 4 stickers give one 7-item list, with the first pack's stickers
            // at indexes 0 to 2.
            val stickers = packs.map { it.stickers }.flatten()

            with(fragment.requireView().findViewById<RecyclerView>(R.id.packsRecycler)) {
                layoutManager = LinearLayoutManager(fragment.context, RecyclerView.HORIZONTAL, false)
                val adapter = StickerPackAdapter(fragment.context!!, packs)
                // The adapter reports positions, and PackSelectedConsumer maps them back to this
                // same packs list.
                adapter.clickSubject.subscribe(PackSelectedConsumer(adapter, this@PacksLoadedConsumer, packs))
                this.adapter = adapter

            }

            with(fragment.requireView().findViewById<RecyclerView>(R.id.stickersRecycler)) {
                layoutManager = GridLayoutManager(fragment.context, 5)
                val adapter = StickerAdapter(fragment.context!!, R.layout.view_sticker_holder, stickers)
                // Grid positions index the flattened list, so the adapter and the consumer must
                // share it.
                adapter.getClickPublisher().subscribe(StickerClickConsumer(stickers))
                this.adapter = adapter
            }
        }

        class PackSelectedConsumer(
            val adapter: StickerPackAdapter, val loader: PacksLoadedConsumer,
            val packs: List<StickerPack>
        ) :
            Consumer<Int> {
            override fun accept(position: Int) {
                // Clearing every selected pack first keeps at most one pack selected.
                packs.filter { it.isSelected }.forEach { it.selected = false }
                packs[position].selected = true
                adapter.notifyDataSetChanged()
                // The grid offset is the sticker count of all earlier packs: with sizes 3, 4 and
                // 5, tapping position 2 sums 3 + 4 and scrolls to index 7, the third pack's first
                // sticker.
                loader.fragment.requireView().findViewById<RecyclerView>(R.id.stickersRecycler)
                    .scrollToPosition(packs.take(position).sumBy { it.stickers.size })
            }
        }

        class StickerClickConsumer(val stickers: List<Sticker>) :
            Consumer<Int> {
            override fun accept(position: Int) {
                // Emits the tapped sticker to whatever subscribes to the shared processor.
                actionSubject.onNext(Pair(ActionType.SEND, stickers[position]))
            }
        }
    }

    class StickerPackAdapter(private val context: Context, private val packs: List<StickerPack>) :
        RecyclerView.Adapter<StickerPackAdapter.StickerPackViewHolder>() {

        /**
         * One processor serves every holder this adapter creates, so a single subscriber hears all
         * pack taps.
         */
        val clickSubject: PublishProcessor<Int> = PublishProcessor.create()

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): StickerPackViewHolder {
            return StickerPackViewHolder(
                context,
                LayoutInflater.from(context).inflate(2131558662, viewGroup, false),
                clickSubject
            )

        }

        override fun getItemCount() = packs.size

        override fun onBindViewHolder(holder: StickerPackViewHolder, position: Int) {
            holder.bind(packs[position])
        }

        class StickerPackViewHolder(
            private val context: Context,
            itemView: View,
            clickSubject: PublishProcessor<Int>
        ) : RecyclerView.ViewHolder(itemView) {

            private val selectedColor = androidx.core.content.ContextCompat.getColor(context, R.color.stickerBackground)

            init {
                // adapterPosition is NO_POSITION while a holder is unbound or its position is not
                // yet known, so such taps are dropped.
                itemView.setOnClickListener {  if (adapterPosition != RecyclerView.NO_POSITION) clickSubject.onNext(adapterPosition) }
            }


            fun bind(pack: StickerPack) {
                val r = GlideHelper.with(context).load(pack.icon)
                // The inflated item root must be an ImageView, otherwise this cast throws.
                r.into(itemView as ImageView)
                // The background is set in both branches, so a recycled holder drops the highlight
                // left by an earlier pack.
                if(pack.isSelected) {
                    itemView.setBackgroundColor(selectedColor)
                }
                else {
                    itemView.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }
    }
}
