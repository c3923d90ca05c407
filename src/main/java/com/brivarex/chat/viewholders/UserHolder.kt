/*
 * Shows one user row with avatar and name and emits the row's adapter position when its wrapper is
 * tapped. Being open, it can be subclassed by other holders that reuse the same binding and click
 * wiring.
 */
package com.brivarex.chat.viewholders

import com.brivarex.chat.helpers.loadAvatar
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import io.reactivex.processors.PublishProcessor

open class UserHolder(private val context: Context, itemView: View, clickPublisher: PublishProcessor<Int>) :
    RecyclerView.ViewHolder(itemView) {
    /**
     * Looked up once at construction so bind does no view searches; if the layout lacks any of
     * these ids, assigning the null result to a non-null property throws.
     */
    private val photo: ImageView = itemView.findViewById(R.id.imgUserPhoto)
    private val name: TextView = itemView.findViewById(R.id.tvUserName)
    private val wrapper: ConstraintLayout = itemView.findViewById(R.id.consWrapper)

    init {
        // Only the wrapper listens, so touches on parts of the row outside it emit nothing.
        wrapper.setOnClickListener {
            clickPublisher.onNext(adapterPosition)
        }
    }

    fun bind(user: User2) {
        photo.loadAvatar(user.photo, user.fullName, user.userId)
        name.text = user.fullName
    }

}
