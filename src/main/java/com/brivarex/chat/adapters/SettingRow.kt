/*
 * Holds one settings row: a changeable title, subtitle, category and order.
 */
package com.brivarex.chat.adapters

import com.brivarex.chat.helpers.SettingsCategory

class SettingRow(
        var title: String,
        val subTitle: String,
        val setting: SettingsCategory,
        val order: Int
)
