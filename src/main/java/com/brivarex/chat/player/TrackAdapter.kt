/*
 * Renders a list of AudioTrack as plain TextView rows built in code, with no layout file, and
 * reports taps as adapter positions through a PublishSubject. The list reference is kept as given
 * and never observed, so whoever changes the tracks must also notify the adapter.
 */
package com.brivarex.chat.player

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.subjects.PublishSubject

/**
 * The player's track list: one row per track, titled (or named by its file) with its artist,
 * the playing track in bold. A tapped row's position goes out on clickSubject.
 */
class TrackAdapter(
    private val context: Context,
    private val tracks: List<AudioTrack>
) : RecyclerView.Adapter<TrackAdapter.TrackHolder>() {

    val clickSubject: PublishSubject<Int> = PublishSubject.create()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackHolder {
        val view = TextView(context).apply {
            // 12 dp is converted to pixels for the device's density, so the padding looks the same
            // on every screen.
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, resources.displayMetrics).toInt()
            setPadding(padding, padding, padding, padding)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return TrackHolder(view)
    }

    override fun onBindViewHolder(holder: TrackHolder, position: Int) {
        val track = tracks[position]
        // Without a title the file name is shown: "/music/a.mp3" gives "a.mp3", and a path with no
        // '/' is shown whole.
        val title = track.title ?: track.filePath.substringAfterLast('/')
        // While downloading, the progress replaces the artist, e.g. "a.mp3 (40%)".
        holder.text.text = if (track.isDownloading) {
            "$title (${track.downloadProgress}%)"
        } else {
            // listOfNotNull drops a null artist, so "a.mp3" shows without a trailing " - ".
            listOfNotNull(title, track.artist).joinToString(" - ")
        }
        holder.text.setTypeface(null, if (track.isPlaying) Typeface.BOLD else Typeface.NORMAL)
    }

    override fun getItemCount() = tracks.size

    inner class TrackHolder(val text: TextView) : RecyclerView.ViewHolder(text) {
        init {
            text.setOnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or not yet laid
                // out; such taps are dropped instead of sending -1.
                if (adapterPosition != RecyclerView.NO_POSITION) clickSubject.onNext(adapterPosition)
            }
        }
    }
}
