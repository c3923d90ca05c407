package com.brivarex.chat.entities

import com.brivarex.chat.persistence.ConversationDao

class CurrentUserHolder(private val userDao: ConversationDao) {
    private var loaded = false

    /**
     * Reading queries the database at most once, and only while no user has been set. Once a load
     * has happened, setting null does not trigger another query; reading then gives null.
     */
    var user: User2? = null
        get() {
            if (loaded) return field
            if (field == null) {
                loaded = true
                field = userDao.getActiveUser()
            }
            return field
        }

    fun hasUser(): Boolean {
        return user != null
    }
}
