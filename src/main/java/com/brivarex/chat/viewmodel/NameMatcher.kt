package com.brivarex.chat.viewmodel

import com.brivarex.chat.helpers.events.TargetRef
import io.reactivex.functions.Predicate

/**Matches targets whose thread equals [name].*/
class NameMatcher(private val name:String) : Predicate<TargetRef> {
    /**
     * Exact, case-sensitive comparison of thread against name.
     */
    override fun test(it: TargetRef)=it.thread==name
}
