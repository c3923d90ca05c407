package com.brivarex.chat.viewmodel

import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.GroupChannelMember
import io.reactivex.functions.Function

/**This EntityUnwrapper directive unwraps the desired entity from a [DataWrapper]*/
object EntityUnwrapper : Function<DataWrapper<GroupChannelMember>,GroupChannelMember>
{
    /**
     * Unlike the JSON unwrappers, missing data throws a NullPointerException here.
     */
    override fun apply(wrapper: DataWrapper<GroupChannelMember>)= wrapper.data!!
}
