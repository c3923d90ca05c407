/*
 * Holds one file-picker entry: path, an integer type, title, child count and a mutable selection
 * flag, with equality, hashing and text form built from all five.
 */
package com.brivarex.chat.filepicker

class FpItem(

    val path: String,
    val type: Int,
    val title: String,
    val childCount: Int,
    var selected: Boolean = false

) {
    override fun equals(other: Any?): Boolean {
        return (this === other) || (other is FpItem && path == other.path && type == other.type && title == other.title && childCount == other.childCount && selected == other.selected)
    }

    /**
     * Selected is hashed too, so toggling it changes the hash; a selected item is unequal to an
     * otherwise identical unselected one.
     */
    override fun hashCode(): Int {
        var result = path.hashCode()
        result = 31 * result + type
        result = 31 * result + title.hashCode()
        result = 31 * result + childCount
        result = 31 * result + (if (selected) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "FPItem(path=$path, type=$type, title=$title, childCount=$childCount, selected=$selected)"
    }


}
