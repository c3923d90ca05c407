/*
 * Shared base for the app's fragments. On creation it logs a FragmentView analytics event named
 * after the concrete class. It attaches a listener to the slide_left_to_center enter animation
 * that lifts the view's Z translation while the animation runs. It also sorts permission results
 * for its own request code into granted, rationale and denied groups and hands them to
 * permissionCallback. Subclasses must call super.onCreate to get the analytics event.
 */
package com.brivarex.chat.fragments

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.brivarex.chat.R
import com.brivarex.chat.helpers.PermissionCallback
import com.google.firebase.analytics.FirebaseAnalytics

abstract class BaseFragment : Fragment() {
    /**
     * Receives the sorted permission groups; being lateinit, it must be assigned before a matching
     * permission result arrives.
     */
    lateinit var permissionCallback: PermissionCallback

    private val requestCode = 8745
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        firebaseAnalytics.logEvent("FragmentView", Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_NAME, javaClass.simpleName)
        })
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        if (nextAnim == R.anim.slide_left_to_center) {
            val anim = AnimationUtils.loadAnimation(requireContext(), nextAnim)
            anim.setAnimationListener(FragmentAnimationListener())
            return anim
        }
        return null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Results for other request codes are ignored here.
        if (requestCode == this.requestCode) {

            var granted = emptyArray<String>()
            var rationaleRequired = emptyArray<String>()
            var denied = emptyArray<String>()

            // Example: CAMERA granted and RECORD_AUDIO denied with a rationale wanted gives
            // onGranted([CAMERA]) then onRationale([RECORD_AUDIO]) and no onDenied call. Each
            // callback fires only when its group is non-empty, and always in that order.
            permissions.forEachIndexed { index, permission ->
                when (grantResults[index]) {
                    PackageManager.PERMISSION_GRANTED -> granted += permission
                    PackageManager.PERMISSION_DENIED -> {
                        // A denied permission goes to the rationale group when the system says an
                        // explanation should be shown, otherwise to the denied group.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission))
                            rationaleRequired += permission
                        else
                            denied += permission
                    }
                }
            }

            if (granted.isNotEmpty()) {
                permissionCallback.onGranted(granted)
            }

            if (rationaleRequired.isNotEmpty()) {
                permissionCallback.onRationale(rationaleRequired)
            }

            if (denied.isNotEmpty()) {
                permissionCallback.onDenied(denied)
            }
        }
    }

    inner class FragmentAnimationListener : Animation.AnimationListener {

        /**
         * Z translation read at animation start and restored later by ResetTranslationRunnable.
         */
        private var originalTranslation: Float = 0f

        override fun onAnimationRepeat(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {
            view?.let {
                // Restores the saved Z translation 100 ms after the animation ends rather than at
                // once.
                it.postDelayed(ResetTranslationRunnable(it, this), 100)
            }
        }

        override fun onAnimationStart(animation: Animation?) {
            view?.let {
                originalTranslation = ViewCompat.getTranslationZ(it)
                ViewCompat.setTranslationZ(it, 10f)
            }
        }

        inner class ResetTranslationRunnable(
            private val view: View,
            private val listener: FragmentAnimationListener
        ) : Runnable {
            override fun run() { ViewCompat.setTranslationZ(view, listener.originalTranslation) }
        }
    }

    /**
     * Returns false by default; subclasses override it to report that they handle back themselves.
     */
    open fun shouldHandleBack() = false

}
