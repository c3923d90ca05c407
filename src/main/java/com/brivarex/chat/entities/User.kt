package com.brivarex.chat.entities

/**
 * The user row of the local store (table User) and of the API; the same class as User2.
 */
typealias User = User2
