/*
 * Shows one user's photos as full-screen pages in a ViewPager. onCreate initializes BigImageViewer
 * with a Glide loader, gets UserPhotosViewModel through AppViewModelFactory, and reads the user id
 * from the arguments. onViewCreated asks the view model for that user's photo list and, on
 * success, hands the list to PhotosPagerAdapter. Errors go to PhotosErrorLogger, and the pending
 * load is disposed in onDestroyView.
 */
package com.brivarex.chat.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.brivarex.chat.App
import com.brivarex.chat.R
import com.brivarex.chat.helpers.ioMainSingle
import com.brivarex.chat.viewmodel.AppViewModelFactory
import com.brivarex.chat.viewmodel.UserPhotosViewModel
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.github.piasy.biv.view.BigImageView
import io.reactivex.disposables.Disposable

class UserPhotosFragment : BaseFragment() {

    lateinit var viewModel: UserPhotosViewModel
    /**
     * Read from the "userID" argument. It stays 0 when there are no arguments, and getLong also
     * returns 0 when the key is missing.
     */
    private var userId: Long = 0

    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val requiredContext = context!!
        // BigImageViewer needs a loader before any BigImageView shows an image, so this runs
        // before the pager adapter can create pages.
        BigImageViewer.initialize(GlideImageLoader.with(requiredContext.applicationContext))
        val app = requiredContext.applicationContext as App
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it survives
        // configuration changes. AppViewModelFactory builds it with the App.
        viewModel =
            ViewModelProviders.of(this, AppViewModelFactory(app)).get(UserPhotosViewModel::class.java)

        arguments?.run {
            userId = getLong("userID")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_user_photos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Each onViewCreated starts a new load; the previous one was disposed in onDestroyView, so
        // its callback cannot touch a destroyed view.
        disposable = viewModel.loadUserPhotos(userId).ioMainSingle()
            .subscribe(
                { photos -> requireView().findViewById<ViewPager>(R.id.viewPager).adapter = PhotosPagerAdapter(context!!, photos) },
                PhotosErrorLogger
            )

    }

    override fun onDestroyView() {
        disposable?.dispose()

        super.onDestroyView()
    }

    /**
     * Builds each page on demand as a BigImageView that loads the URI string at that position,
     * with a progress pie shown while it loads.
     */
    class PhotosPagerAdapter(private val context: Context, private val photos: List<String>) :
        PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = BigImageView(context)


            imageView.layoutParams =
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

            imageView.showImage(Uri.parse(photos[position]))
            imageView.setProgressIndicator(ProgressPieIndicator())


            container.addView(imageView)


            return imageView
        }

        /**
         * instantiateItem returns the page view itself as the key, so a page matches its key only
         * by being that same view.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            // An empty list gives zero pages, so instantiateItem is never called for it.
            return photos.size
        }

        // Removes the page's view once the pager lets it go, so pages scrolled away don't pile up.
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

    }
}
