/*
 * Shows one image message in a zoomable BigImageView with a progress pie. newInstance puts the
 * Message into the arguments bundle and onCreate reads it back. onCreateView sets up the Glide
 * loader before it inflates the layout. onViewCreated then picks the image source from the
 * message's ImageMeta.
 */
package com.brivarex.chat.fragments.media

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.brivarex.chat.R
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.meta.ImageMeta
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.github.piasy.biv.view.BigImageView
import java.io.File

/**
 * Bundle key that both newInstance and onCreate use, so the message can be written and read back.
 */
private const val ARG_PARAM1 = "param1"

class ImageFragment : Fragment() {

    /**
     * Filled only when the fragment comes from newInstance; onViewCreated dereferences it with !!
     * and casts its meta to ImageMeta.
     */
    private var message: Message? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            message = it.getParcelable(ARG_PARAM1)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val loader = GlideImageLoader.with(context!!.applicationContext)

        // The loader is installed before the layout is inflated, so the BigImageView inside the
        // layout has a loader when it is created.
        BigImageViewer.initialize(loader)

        return inflater.inflate(R.layout.cui_fragment_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val image = view.findViewById<BigImageView>(R.id.biView)
        image.setProgressIndicator(ProgressPieIndicator())

        // Throws ClassCastException if the message carries any meta other than ImageMeta.
        val imageAttachment = message!!.meta as ImageMeta

        val localImagePath = imageAttachment.localPath

        // Prefer the local file; otherwise load the thumbnail first, then the full image
        if (localImagePath.isNotEmpty() && File(localImagePath).exists()) {
            // An existing local file wins, so no network request is made.
            image.showImage(Uri.fromFile(File(localImagePath)))
        } else {
            // Both remote URLs must be non-empty; if one is missing and there is no local file,
            // nothing is loaded and the view stays empty.
            if (imageAttachment.remoteUrl.isNotEmpty() && imageAttachment.remoteThumbUrl.isNotEmpty())
                // The first Uri is the thumbnail, shown while the second, the full image,
                // downloads and then replaces it.
                image.showImage(Uri.parse(imageAttachment.remoteThumbUrl),
                        Uri.parse(imageAttachment.remoteUrl))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(msg: Message): ImageFragment {
            val fragment = ImageFragment()
            val args = Bundle().apply {
                putParcelable(ARG_PARAM1, msg)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
