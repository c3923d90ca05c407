/*
 * A click listener whose onClick ignores every click.
 */
package com.brivarex.chat.fragments

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View?) {}
}
