/*
 * Models an event about a group or channel, parsed by Gson from action, type and acl plus nested
 * channel, group and user objects, and turns it into display text. type selects whether the
 * channel or the group object is read. action selects a localized string resource that is
 * formatted with the user's full name. The getters expect the object that matches type, and the
 * user, to be present, since they dereference them with !!.
 */
package com.brivarex.chat.entities

import android.content.Context
import com.brivarex.chat.R
import com.google.gson.annotations.SerializedName

data class CG(
    @SerializedName("action") var action: String? = null,
    @SerializedName("type") var type: String? = null,
    @SerializedName("acl") var acl: String? = null,
    @SerializedName("channel") var channel: Channel? = null,
    @SerializedName("group") var group: ChatChannel? = null,
    @SerializedName("user") var user: User2? = null
) {

    companion object {
        const val TYPE_GROUP = "group"
        const val TYPE_CHANNEL = "channel"

        private const val ACTION_CREATE = "create"
        private const val ACTION_PROMOTE = "promote"
        private const val ACTION_DEMOTE = "demote"
        private const val ACTION_ADD_GROUP = "add"
        private const val ACTION_KICK = "kick"
        private const val ACTION_ASCEND = "ascend"
    }

    /**
     * Throws RuntimeException for any type other than the two constants, including null; the
     * nested object matching type must be non-null.
     */
    fun getTargetName(): String {
        return when (type) {
            TYPE_CHANNEL -> channel!!.name
            TYPE_GROUP -> group!!.name
            else -> throw RuntimeException("Invalid CG type")
        }
    }

    /**
     * Returns null when the selected object has no media; it follows the same type rules and
     * throwing behaviour as getTargetName.
     */
    fun getTargetImage(): String? {
        return when (type) {
            TYPE_CHANNEL -> channel!!.media?.path
            TYPE_GROUP -> group!!.media?.path
            else -> throw RuntimeException("Invalid CG type")
        }
    }

    /**
     * An unknown type or action yields an empty string instead of throwing. For example, type
     * "group" with action "kick" uses chGroupCG_groupKick, while "channel" with "kick" uses
     * chGroupCG_promoteKick.
     */
    fun getDescription(context: Context): String {
        when (type) {
            TYPE_CHANNEL -> return when (action) {
                ACTION_PROMOTE -> context.getString(R.string.chGroupCG_promotePromote, user!!.fullName)
                ACTION_CREATE -> context.getString(R.string.chGroupCG_promoteCreate, user!!.fullName)
                ACTION_ASCEND -> context.getString(R.string.chGroupCG_promoteAscend, user!!.fullName)
                ACTION_DEMOTE -> context.getString(R.string.chGroupCG_promoteDemote, user!!.fullName)

                ACTION_ADD_GROUP -> context.getString(R.string.chGroupCG_promoteAdd, user!!.fullName)
                ACTION_KICK -> context.getString(R.string.chGroupCG_promoteKick, user!!.fullName)
                else -> ""
            }
            TYPE_GROUP -> return when (action) {
                ACTION_PROMOTE -> context.getString(R.string.chGroupCG_promotePromote, user!!.fullName)
                ACTION_CREATE -> context.getString(R.string.chGroupCG_groupCreate, user!!.fullName)
                ACTION_ASCEND -> context.getString(R.string.chGroupCG_promoteAscend, user!!.fullName)
                ACTION_DEMOTE -> context.getString(R.string.chGroupCG_promoteDemote, user!!.fullName)
                ACTION_ADD_GROUP -> context.getString(R.string.chGroupCG_groupAdd, user!!.fullName)
                ACTION_KICK -> context.getString(R.string.chGroupCG_groupKick, user!!.fullName)
                else -> ""
            }
            else -> return ""
        }
    }

}
