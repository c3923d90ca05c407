/*
 * Lists users with a name, a rounded photo and a selection mark, and reports taps as row positions
 * on one processor shared by every holder. The user list can be swapped with setUsers and read
 * back with getUsers. The adapter reads it by index at bind time, so a row shows the list that was
 * held when that row was last bound.
 */
package com.brivarex.chat.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.getDimenOffset
import com.bumptech.glide.request.RequestOptions
import io.reactivex.processors.PublishProcessor
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class UserAdapter(private val context: Context, private var users: List<User2>) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {

    private val clickPublisher: PublishProcessor<Int> = PublishProcessor.create()

    fun setUsers(users : MutableList<User2>) {
        // Only the reference is stored and nothing is notified, so the caller must call a notify
        // method before the rows redraw. Later changes the caller makes to the same list are also
        // seen by the adapter.
        this.users = users
    }

    fun getUsers() = this.users

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_share_user, parent, false)
        return UserViewHolder(context, view, clickPublisher)
    }

    override fun getItemCount(): Int = users.size

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        holder.bind(users[position])
    }

    fun getClickPublisher(): PublishProcessor<Int> = clickPublisher

    class UserViewHolder(private val context: Context, itemView: View, clickPublisher: PublishProcessor<Int>) : RecyclerView.ViewHolder(itemView) {

        init {

            itemView.setOnClickListener {
                // Emits the position at tap time. A holder whose row is pending removal emits
                // RecyclerView.NO_POSITION (-1).
                clickPublisher.onNext(adapterPosition)
            }
        }

        fun bind(user: User2) {

            val userName : TextView = itemView.findViewById(R.id.userName)

            userName.text = user.fullName

            val userPhoto : ImageView = itemView.findViewById(R.id.userPhoto)

            GlideHelper.with(context)
                    .load(user.photo)
                    .error(R.drawable.ic_user)
                    .placeholder(R.drawable.ic_user)
                    .apply(RequestOptions().transform(RoundedCornersTransformation(context.getDimenOffset(), 3)))
                    .into(userPhoto)

            val checkBox: ImageView = itemView.findViewById(R.id.checkBox)
            checkBox.setVisibility(if (user.selected) View.VISIBLE else View.GONE)
        }
    }
}
