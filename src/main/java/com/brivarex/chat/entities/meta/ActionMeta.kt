/*
 * Holds an action name with one or two named ids, tagged with type code 9, which MetaDeserializer
 * maps back to this class.
 */
package com.brivarex.chat.entities.meta

import com.google.gson.annotations.SerializedName

class ActionMeta(
    @SerializedName("action")
    val action: String,
    @SerializedName("name_1")
    val name1: String,
    @SerializedName("id_1")
    private val id1: Long,
    @SerializedName("name_2")
    val name2: String?,
    @SerializedName("id_2")
    private val id2: Long?
) : Meta(9)
