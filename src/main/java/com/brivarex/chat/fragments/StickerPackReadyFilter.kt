/*
 * Same test as StickerPackAvailableFilter: true when the pair's first item is selected, and a null
 * first element throws.
 */
package com.brivarex.chat.fragments

import com.brivarex.chat.entities.MessagePair

internal object StickerPackReadyFilter:(MessagePair) -> Boolean{
    override fun invoke(pair : MessagePair):Boolean{
        return pair.first!!.isSelected
    }
}
