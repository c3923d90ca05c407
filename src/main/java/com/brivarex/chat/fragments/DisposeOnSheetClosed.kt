/*
 * Bottom sheet listener that calls dispose on its wrapped Disposable in onDismissed, so the Rx
 * work tied to the sheet stops once it closes.
 */
package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.bottomsheet.BottomSheetListener
import io.reactivex.disposables.Disposable

internal class DisposeOnSheetClosed(private val disposable : Disposable): BottomSheetListener {

    override fun onDismissed(bottomSheet: BottomSheetLayout) {
        disposable.dispose()
    }

}
