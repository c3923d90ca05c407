/*
 * Disposes the held subscription whenever the bottom sheet it is registered on reports dismissal,
 * so the subscription lasts only as long as that sheet.
 */
package com.brivarex.chat.fragments

import com.brivarex.chat.helpers.bottomsheet.BottomSheetLayout
import com.brivarex.chat.helpers.bottomsheet.BottomSheetListener
import io.reactivex.disposables.Disposable

internal class CloseSheetDisposer(private val disposable:Disposable): BottomSheetListener {
    override fun onDismissed(bottomSheet: BottomSheetLayout) {
        disposable.dispose()
    }

}
