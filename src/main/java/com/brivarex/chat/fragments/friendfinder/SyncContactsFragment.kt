/*
 * Runs a contacts-sync screen where five avatars drift around a central avatar and then orbit it
 * once the user grants contact access. Each of five endlessly repeating ValueAnimators drives one
 * avatar, and the shared `centered` flag decides whether its update listener nudges the view in
 * place or puts it on a circle. Granting READ_CONTACTS records each avatar's angle and distance
 * from the center, shrinks the sync button into a spinner, starts ContactService2 and polls once a
 * second until the service stops syncing. The avatars then collapse onto the center, the center
 * fades out, and the hosting activity is told through SyncCallback.
 */
package com.brivarex.chat.fragments.friendfinder

import com.brivarex.chat.helpers.dpToPx
import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.brivarex.chat.R
import com.brivarex.chat.activities.BaseActivity
import com.brivarex.chat.fragments.BaseFragment
import com.brivarex.chat.helpers.AnimatorEndListener
import com.brivarex.chat.helpers.GlideHelper
import com.brivarex.chat.helpers.PermissionCallback
import com.brivarex.chat.helpers.dialogs.ConfirmDialog
import com.brivarex.chat.services.ContactService2
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class SyncContactsFragment : BaseFragment() {


    /**
     * Set only in onGranted and never reset here, so once access is granted, later presses of the
     * sync button do nothing.
     */
    private var syncing: Boolean = false

    private var callback: SyncCallback? = null


    /**
     * Assigned by centerAndStart; orbitView and gatherAvatars read it, and lateinit throws if
     * either runs first. The poll that reaches gatherAvatars starts only after centerAndStart,
     * which keeps that order.
     */
    lateinit var center: Point

    /**
     * Index i here lines up with animators[i], angles[i] and distances[i]; imageView1, the center
     * avatar, is not in this list.
     */
    lateinit var imageViews: List<ImageView>

    private var centered = false


    /**
     * Holds the polling subscription so gatherAvatars and onDestroyView can stop it.
     */
    private var disposable: Disposable? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time rather than later at the `callback!!` calls, which rely on the host
        // implementing SyncCallback.
        if (context !is SyncCallback)
            throw RuntimeException("Activity must implement SyncCallback")
        this.callback = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.fragment_sync_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        imageViews = listOf(
                requireView().findViewById<ImageView>(R.id.imageView2),
                requireView().findViewById<ImageView>(R.id.imageView3),
                requireView().findViewById<ImageView>(R.id.imageView4),
                requireView().findViewById<ImageView>(R.id.imageView5),
                requireView().findViewById<ImageView>(R.id.imageView6))

        val context = requireContext()
        GlideHelper
                .with(context)
                .load("http://media.example:8000/files/avatars/avatar6.png").into(requireView().findViewById<ImageView>(R.id.imageView1))


        // imageViews[i] loads the avatar numbered i + 1, so the five surrounding images get
        // avatars 1 to 5.
        imageViews.forEachIndexed { i: Int, imageView: ImageView ->

            val context = requireContext()
            GlideHelper.with(context)
                    .load("http://media.example:8000/files/avatars/avatar${i + 1}.png").into(imageView)


        }

        // The 0–100 values are never read; listeners use only animatedFraction (0 to 1). Durations
        // of 5500, 4500, 4000, 6000 and 5000 ms keep the avatars out of step, and the linear
        // interpolator gives a constant orbit speed.
        animators.add(ValueAnimator.ofFloat(0f, 100f).apply {
            duration = 5500

            this.addUpdateListener {
                if (!centered)
                    jitterView(imageViews[0], it.animatedFraction)
                else
                    orbitView(imageViews[0], distances[0], angles[0], it.animatedFraction, center)
            }
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        })
        animators.add(ValueAnimator.ofFloat(0f, 100f).apply {
            duration = 4500

            this.addUpdateListener {
                if (!centered)
                    jitterView(imageViews[1], it.animatedFraction)
                else
                    orbitView(imageViews[1], distances[1], angles[1], it.animatedFraction, center)
            }
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        })
        animators.add(ValueAnimator.ofFloat(0f, 100f).apply {
            duration = 4000

            this.addUpdateListener {
                if (!centered)
                    jitterView(imageViews[2], it.animatedFraction)
                else
                    orbitView(imageViews[2], distances[2], angles[2], it.animatedFraction, center)
            }
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        })
        animators.add(ValueAnimator.ofFloat(0f, 100f).apply {
            duration = 6000

            this.addUpdateListener {
                if (!centered)
                    jitterView(imageViews[3], it.animatedFraction)
                else
                    orbitView(imageViews[3], distances[3], angles[3], it.animatedFraction, center)
            }
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        })
        animators.add(ValueAnimator.ofFloat(0f, 100f).apply {
            duration = 5000

            this.addUpdateListener {
                if (!centered)
                    jitterView(imageViews[4], it.animatedFraction)
                else
                    orbitView(imageViews[4], distances[4], angles[4], it.animatedFraction, center)
            }
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
        })

        animators.forEach { it.start() }


        requireView().findViewById<Button>(R.id.syncBtn).setOnClickListener {
            if (!syncing) {
                (activity as BaseActivity).requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), object : PermissionCallback {
                    // Nothing happens on rationale or denial; syncing stays false, so a later
                    // press asks again.
                    override fun onRationale(permissions: Array<out String>) {

                    }

                    override fun onDenied(permissions: Array<out String>) {

                    }

                    override fun onGranted(permissions: Array<out String>) {
                        syncing = true
                        centerAndStart()
                        morphSyncButton()

                        // The link becomes unclickable only when the fade ends; until then it can
                        // still open the skip dialog.
                        requireView().findViewById<TextView>(R.id.skipSync).animate().alpha(0f).setListener(object : AnimatorEndListener() {
                            override fun onAnimationEnd(animation: Animator) {
                                requireView().findViewById<TextView>(R.id.skipSync).isClickable = false
                            }
                        })



                        requireContext().startService(Intent(context, ContactService2::class.java))

                        // Poll every second; once the service is no longer syncing, collapse the avatars
                        disposable = Observable.interval(1000,TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe {
                                    // interval emits 0, 1, 2… starting one second in, so `it > 4`
                                    // first passes at value 5, about six seconds after the grant.
                                    // The avatars orbit at least that long even if the sync ends
                                    // sooner.
                                    if (it > 4 && !ContactService2.isSyncInProgress())
                                        gatherAvatars()
                        }





                    }

                })

            }
        }


        requireView().findViewById<TextView>(R.id.skipSync).setOnClickListener {

            // The lambda forwards to the activity's onSkipConfirmed; `callback!!` throws if the
            // fragment has been detached by then.
            ConfirmDialog(requireContext(), getString(R.string.skip_sync), getString(R.string.skip_sync_desc), {
                this@SyncContactsFragment.callback!!.onSkipConfirmed()
            }).show()


        }


    }


    /**
     * Animators are cancelled before `centered` flips and restarted after, so each cycle begins at
     * fraction 0. There orbitView puts every avatar exactly where it was measured, with no jump.
     */
    private fun centerAndStart() {
        animators.forEach { it.cancel() }
        center = Point(requireView().findViewById<ImageView>(R.id.imageView1).x.toInt() + requireView().findViewById<ImageView>(R.id.imageView1).width / 2, requireView().findViewById<ImageView>(R.id.imageView1).y.toInt() + requireView().findViewById<ImageView>(R.id.imageView1).height / 2)

        imageViews.forEach {

            // Uses the avatar's top-left corner, not its middle; orbitView also places the
            // top-left corner, so the two agree.
            val point = Point(it.x.toInt(), it.y.toInt())

            angles.add(angle(point, center))
            distances.add(distance(point, center))

        }

        centered=true
        animators.forEach { it.start() }


    }

    private fun gatherAvatars() {
        disposable?.dispose()
        // The target top-left for every collapsing avatar is half of imageView1's height back from
        // the center on both axes, then moved 10 px inward.
        val x = center.x.toFloat() - requireView().findViewById<ImageView>(R.id.imageView1).height / 2f + 10f
        val y = center.y.toFloat() - requireView().findViewById<ImageView>(R.id.imageView1).height / 2f + 10f

        // Cancelling first stops the orbit listeners from overwriting x and y while the view
        // animations below move the avatars.
        animators.forEach { it.cancel() }

        requireView().findViewById<ImageView>(R.id.imageView2).animate().x(x).y(y)
        requireView().findViewById<ImageView>(R.id.imageView3).animate().x(x).y(y)
        requireView().findViewById<ImageView>(R.id.imageView4).animate().x(x).y(y)
        requireView().findViewById<ImageView>(R.id.imageView5).animate().x(x).y(y)
        // Only the last avatar gets an end listener; all five start together with the same default
        // duration, so its end marks the end of the group.
        requireView().findViewById<ImageView>(R.id.imageView6).animate().x(x).y(y).setListener(
                object : AnimatorEndListener() {
                    override fun onAnimationEnd(animation: Animator) {
                        imageViews.forEach {
                            it.visibility = View.GONE
                        }
                        // After the avatars are hidden, the center avatar fades out, and only then
                        // is the activity told the sync finished.
                        requireView().findViewById<ImageView>(R.id.imageView1)?.animate()?.alpha(0f)?.setListener(object : AnimatorEndListener() {
                            override fun onAnimationEnd(animation: Animator) {
                                callback!!.onSyncFinished()
                            }
                        })
                    }
                }
        )

    }


    // Nudges the view slightly in a different diagonal direction for each quarter of the cycle
    private fun jitterView(view: View, progress: Float) {

        // Moves 0.2 px on each axis per frame: down-right, up-right, down-left, then up-left by
        // quarter. Over a full cycle the x and y steps roughly cancel, so the avatar traces a
        // small loop instead of drifting. The size of the loop depends on how many frames fall in
        // each quarter.
        if (progress < 0.25f) {
            view.x += 0.2f
            view.y += 0.2f
        }
        if (progress >= 0.25f && progress < 0.5f)

        {
            view.x += 0.2f
            view.y -= 0.2f
        }
        if (progress >= 0.5f && progress < 0.75f)

        {
            view.x -= 0.2f
            view.y += 0.2f
        }
        if (progress >= 0.75f) {
            view.x -= 0.2f
            view.y -= 0.2f
        }


    }


    private val animators: MutableList<ValueAnimator> = ArrayList()
    /**
     * Filled once by centerAndStart, one entry per avatar; degrees, as returned by angle().
     */
    private val angles: MutableList<Double> = ArrayList()
    private val distances: MutableList<Double> = ArrayList()


    // Places the view on a circle around the center, one full turn per animation cycle
    private fun orbitView(view: View, radius: Double, angle: Double, progress: Float, center: Point) {


        val cx = center.x
        val cy = center.y

        // Example: an avatar at (300, 200) with the center at (200, 200) has angle 0° and radius
        // 100. At fraction 0.25 the offset is (0, 100), putting it at (200, 300); on screen, where
        // y grows downward, that is a clockwise turn.
        val x = radius * cos(Math.toRadians(angle) + progress * PI * 2.0)
        val y = radius * sin(Math.toRadians(angle) + progress * PI * 2.0)

        view.x = cx.toFloat() + x.toFloat()
        view.y = cy.toFloat() + y.toFloat()


    }

    private fun distance(point1: Point, point2: Point): Double {
        return sqrt((point2.x - point1.x).toDouble().pow(2) + (point2.y - point1.y).toDouble().pow(2))
    }

    /**
     * Degrees of point1 as seen from point2, in the range -180 to 180; orbitView turns this back
     * into radians.
     */
    private fun angle(point1: Point, point2: Point): Double {
        return Math.toDegrees(atan2((point1.y - point2.y).toDouble(), (point1.x - point2.x).toDouble()))
    }


    private fun morphSyncButton() {

        // Animates the button's width from its current pixel width down to 42 dp.
        val animator = ValueAnimator.ofFloat(requireView().findViewById<Button>(R.id.syncBtn).width.toFloat(), dpToPx(42).toFloat())

        // The text is cleared before shrinking so the label does not squeeze into the narrowing
        // button.
        requireView().findViewById<Button>(R.id.syncBtn).text = ""


        animator.addUpdateListener {

            val layoutParams = requireView().findViewById<Button>(R.id.syncBtn).layoutParams

            layoutParams.width = (it.animatedValue as Float).toInt()


            requireView().findViewById<Button>(R.id.syncBtn).layoutParams = layoutParams


            // The spinner appears only in the last 5% of the shrink, when the button is nearly
            // round.
            if (it.animatedFraction > 0.95) if (requireView().findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE)
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE


        }
        animator.start()

    }

    /**
     * Stops the animators and the poll, whose listeners call requireView, which would throw once
     * the view is gone.
     */
    override fun onDestroyView() {
        animators.forEach { it.cancel() }
        disposable?.dispose()
        super.onDestroyView()
    }


    override fun onDetach() {
        super.onDetach()
        this.callback = null
    }

    /**
     * Implemented by the hosting activity; onSyncFinished fires after the collapse animation, and
     * onSkipConfirmed fires after the skip dialog confirms.
     */
    interface SyncCallback {
        fun onSyncFinished()
        fun onSkipConfirmed()

    }
}
