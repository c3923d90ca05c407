/*
 * Shows a selectable list of users, marking selection with a check image and a background color.
 * The users list is passed to every UserViewHolder, so a click can flip the selected flag on the
 * User2 itself. bindUser then redraws from that flag, so selection survives recycling and
 * rebinding.
 */
package com.brivarex.chat.adapters

import com.brivarex.chat.helpers.loadAvatar
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import com.brivarex.chat.entities.User2

class UserListAdapter3(private val context: Context, private val users: List<User2>):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createUserViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    fun createUserViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_member, parent, false)
        // The holder gets the whole list rather than one user, because its click listener looks
        // the user up by adapterPosition at click time.
        return UserViewHolder(context, itemView, users)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as UserViewHolder).bindUser(users[position])
    }


    class UserViewHolder(val context: Context, itemView: View, users: List<User2>): RecyclerView.ViewHolder(itemView) {

        init {
            // Toggles the selection of the clicked user and updates background and check mark
            itemView.setOnClickListener {
                // The color is chosen from the flag before it flips: a selected user turns white
                // and an unselected one offwhite, matching what bindUser shows for the new state.
                if(users[adapterPosition].selected){
                   itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                }else{
                    itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.offwhite))

                }
                users[adapterPosition].selected = !users[adapterPosition].selected

                // Read after the flip, so a user who was just selected shows the check image.
                if(users[adapterPosition].selected) {
                    itemView.findViewById<ImageView>(R.id.checkImg).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(R.id.checkImg).visibility = View.GONE

                }
            }

        }
        fun bindUser(user: User2) {
            itemView.findViewById<TextView>(R.id.userName).text = user.fullName
            itemView.findViewById<ImageView>(R.id.userPhoto).loadAvatar(user.photo, user.fullName, user.userId)
            // Every bind shows the check mark and background from the user's selected flag.
            itemView.findViewById<ImageView>(R.id.checkImg).visibility = if (user.selected) View.VISIBLE else View.GONE
            itemView.setBackgroundColor(ContextCompat.getColor(context, if (user.selected) R.color.offwhite else R.color.white))
        }
    }
}
