package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.bottomsheet.BottomSheetListener
import io.reactivex.b.b_2

//sheet listener that releases the given disposables once the sheet is dismissed
internal class OnSheetHiddenListener(private val disposable:b_2): BottomSheetListener {

    /**
     * Calls disposable.a on every dismissal of the sheet, not only the first.
     */
    override fun onDismissed(bottomSheet: BottomSheetLayout) {
        disposable.a()
    }
}
