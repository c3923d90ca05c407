/*
 * Presents four attachment choices in a bottom sheet and reports the tapped one through a
 * processor handed to create. Each tap emits a Triple whose first two parts are always
 * ChatFragment.AttachType.FILE and NONE, and whose third part is this package's AttachType for
 * video, photo, audio or file. The processor sits in the companion object, so every sheet shares
 * it, and the one passed to the latest create call receives all taps.
 */
package com.brivarex.chat.fragments.attachments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brivarex.chat.R
import com.brivarex.chat.fragments.ChatFragment
import com.brivarex.chat.helpers.bottomsheet.commons.BaseBottomSheet
import io.reactivex.processors.PublishProcessor

class AttachBottomSheet: BaseBottomSheet(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_attach, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<View>(R.id.view_video).setOnClickListener(this)
        requireView().findViewById<View>(R.id.view_photo).setOnClickListener(this)
        requireView().findViewById<View>(R.id.view_audio).setOnClickListener(this)
        requireView().findViewById<View>(R.id.view_file).setOnClickListener(this)

    }

    /**
     * A null view or an unknown id matches no branch and emits nothing.
     */
    override fun onClick(view: View?) {
        when(view?.id){
            R.id.view_video -> attachPublisher?.onNext(Triple(ChatFragment.AttachType.FILE, ChatFragment.AttachType.NONE, AttachType.VIDEO))
            R.id.view_photo -> attachPublisher?.onNext(Triple(ChatFragment.AttachType.FILE, ChatFragment.AttachType.NONE, AttachType.PHOTO))
            R.id.view_audio -> attachPublisher?.onNext(Triple(ChatFragment.AttachType.FILE, ChatFragment.AttachType.NONE, AttachType.AUDIO))
            R.id.view_file -> attachPublisher?.onNext(Triple(ChatFragment.AttachType.FILE, ChatFragment.AttachType.NONE, AttachType.FILE))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        /**
         * Starts as its own processor until create replaces it; because the type is nullable, the
         * safe calls in onClick skip emission if it is ever null.
         */
        private var attachPublisher: PublishProcessor<Triple<ChatFragment.AttachType, ChatFragment.AttachType, Any>>? = PublishProcessor.create()

        fun create(attachPublisher: PublishProcessor<Triple<ChatFragment.AttachType, ChatFragment.AttachType, Any>>): AttachBottomSheet{
            Factory.attachPublisher = attachPublisher
            return AttachBottomSheet()
        }
    }
}
