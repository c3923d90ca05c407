/*
 * Shows one of four intro slides. newInstance stores a slide index in the fragment arguments, and
 * onCreate reads it back. onViewCreated then fills the inflated layout's background image, title
 * and description with that slide's resources. Because the index lives in the arguments, a
 * recreated fragment shows the same slide.
 */
package com.brivarex.chat.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.brivarex.chat.R

class IntroSlideFragment : BaseFragment() {

    lateinit var onPageChangeListener: ViewPager.OnPageChangeListener

    /**
     * Stays 0 when there are no arguments, and Bundle.getInt also yields 0 for a missing key, so
     * both cases show the first slide.
     */
    private var index: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            index = getInt("index")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Indices 0 to 3 map to slides 1 to 4; for example, index 2 loads intro_3 and the _3
        // strings. Any other index leaves the layout as inflated.
        when(index) {
            0 -> {
                requireView().findViewById<ImageView>(R.id.background).setImageResource(R.drawable.intro_1)
                requireView().findViewById<TextView>(R.id.title).setText(R.string.intro_slide_title_1)
                requireView().findViewById<TextView>(R.id.description).setText(R.string.intro_slide_description_1)
            }
            1 -> {
                requireView().findViewById<ImageView>(R.id.background).setImageResource(R.drawable.intro_2)
                requireView().findViewById<TextView>(R.id.title).setText(R.string.intro_slide_title_2)
                requireView().findViewById<TextView>(R.id.description).setText(R.string.intro_slide_description_2)
            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.background).setImageResource(R.drawable.intro_3)
                requireView().findViewById<TextView>(R.id.title).setText(R.string.intro_slide_title_3)
                requireView().findViewById<TextView>(R.id.description).setText(R.string.intro_slide_description_3)
            }
            3 -> {
                requireView().findViewById<ImageView>(R.id.background).setImageResource(R.drawable.intro_4)
                requireView().findViewById<TextView>(R.id.title).setText(R.string.intro_slide_title_4)
                requireView().findViewById<TextView>(R.id.description).setText(R.string.intro_slide_description_4)
            }
        }
    }

    companion object {
        /**
         * Pass the zero-based slide position; it is the only argument this fragment reads.
         */
        fun newInstance(index: Int) = IntroSlideFragment().apply {
            arguments = Bundle().apply {
                putInt("index", index)
            }
        }
    }



}
