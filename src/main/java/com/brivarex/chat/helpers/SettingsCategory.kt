package com.brivarex.chat.helpers

/**
 * Groups of settings screens or preferences, one constant per area.
 */
enum class SettingsCategory {
    NOTIFICATIONS,
    PRIVACY,
    STICKERS,
    USER_DATA,
    STORAGE
}
