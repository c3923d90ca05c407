package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.bottomsheet.BottomSheetListener
import io.reactivex.disposables.CompositeDisposable

//sheet listener that releases the given disposables once the sheet is dismissed
internal class OnSheetHiddenListener(private val disposable:CompositeDisposable): BottomSheetListener {

    /**
     * Calls disposable.dispose on every dismissal of the sheet, not only the first.
     */
    override fun onDismissed(bottomSheet: BottomSheetLayout) {
        disposable.dispose()
    }
}
