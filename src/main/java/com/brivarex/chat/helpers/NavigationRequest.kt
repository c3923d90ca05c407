package com.brivarex.chat.helpers

import com.brivarex.chat.entities.Conversation

/**
 * Pairs an event with any number of untyped payloads. Nothing here checks their count, order or
 * types, so sender and receiver must agree per event.
 */
open class NavigationRequest(val navEvent: NavEvent, vararg val payloads: Any) {

    /** The form ConversationFragment uses: the conversation to open as the single payload. */
    constructor(navEvent: NavEvent, conversation: Conversation) : this(navEvent, *arrayOf<Any>(conversation))

    enum class NavEvent {
        GO_BACK, OPEN_DRAWER, OPEN_SETTINGS , OPEN_SETTINGS_EXTERNAL , OPEN_UPDATE_PROFILE, OPEN_VIDEO_STORY_LIST , OPEN_PROFILE , OPEN_MAIN, OPEN_CONVERSATION  ,
        OPEN_PAYMENT_DIALOG,
        OPEN_MEDIA,  OPEN_SEARCH , START_CHAT , START_FIND_FRIEND , START_STORY , START_STORY_SELECT_FILE , START_STORY_TRIM_FILE , START_CHANNEL , START_GROUP , OPEN_CHANNEL_INFO , OPEN_EDIT_CHANNEL_INFO , OPEN_CHANNEL_MEMBER_MANAGEMENT , OPEN_GROUP_INFO , OPEN_GROUP_MEMBER_SELECT , OPEN_GROUP_CHANNEL_ADD_MEMBER ,
        OPEN_SEARCH_CONVERSATION , OPEN_MORE_SEARCH_RESULT_CONVERSATION , OPEN_USER_PHOTOS , OPEN_EDIT_USERNAME_BIO , DISPLAY_PLAYER, OPEN_EARN_MONEY_MAKE_FIRST,OPEN_EARN_MONEY_THE_BEST , OPEN_EARN_MONEY_INVITE , OPEN_USER_SHARED_MEDIA , OPEN_SUPERUSER, OPEN_VIDEO_PLAYER, OPEN_STORY_CHALLENGE_LIST

    }

    /**
     * Other names some screens import the events under (an action to take / a destination to
     * open); each is the NavEvent of the same name.
     */
    object Action {
        @JvmField val GO_BACK = NavEvent.GO_BACK
        @JvmField val OPEN_DRAWER = NavEvent.OPEN_DRAWER
        @JvmField val OPEN_CONVERSATION = NavEvent.OPEN_CONVERSATION
        @JvmField val OPEN_PROFILE = NavEvent.OPEN_PROFILE
        @JvmField val OPEN_SEARCH_CONVERSATION = NavEvent.OPEN_SEARCH_CONVERSATION
        @JvmField val START_CHAT = NavEvent.START_CHAT
        @JvmField val START_CHANNEL = NavEvent.START_CHANNEL
        @JvmField val START_GROUP = NavEvent.START_GROUP
    }

    object Destination {
        @JvmField val OPEN_CONVERSATION = NavEvent.OPEN_CONVERSATION
        @JvmField val OPEN_PROFILE = NavEvent.OPEN_PROFILE
    }
}

/**
 * The name ChatFragment sends its requests under: a NavigationRequest like any other, so it goes
 * on the same navigation stream.
 */
class NavigationEvent(navEvent: NavigationRequest.NavEvent, vararg payloads: Any) : NavigationRequest(navEvent, *payloads) {

    object Action {
        @JvmField val OPEN_PROFILE = NavigationRequest.NavEvent.OPEN_PROFILE
        @JvmField val OPEN_SEARCH_CONVERSATION = NavigationRequest.NavEvent.OPEN_SEARCH_CONVERSATION
    }
}
