package com.brivarex.chat.entities

import com.brivarex.chat.persistence.ConversationDao

class CurrentUserHolder(private val userDao: ConversationDao) {
    private var loaded = false
    private var user: User2? = null

    /**
     * Once a load has happened, setting null does not trigger another query; getUser then returns
     * null.
     */
    fun setUser(user: User2?) {
        this.user = user
    }

    // Queries the database at most once, and only while no user has been set
    fun getUser(): User2? {
        if (loaded) return user
        if (user == null) {
            loaded = true
            user = userDao.loadCurrentUser()
        }
        return user
    }


    fun hasUser(): Boolean {
        return getUser() !=null
    }
}
