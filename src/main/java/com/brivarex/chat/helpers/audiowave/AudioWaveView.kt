/*
 * setAudioData reduces the bytes to one peak amplitude per bar, and onDraw paints the bars centred
 * on the middle line, with progress setting each bar's alpha. Touches map x to a percentage and go
 * through the private setProgress, which clamps the value, tells the listener with byUser true and
 * redraws. The public setProgress does the same with byUser false.
 */
package com.brivarex.chat.helpers.audiowave

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A seek bar drawn as the waveform of audio data: one bar per chunk of the samples, the part
 * before the progress in the wave colour and the rest dimmed. Dragging it changes the progress
 * and tells the listener.
 */
class AudioWaveView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val waveColor = Color.parseColor("#2196F3")

    private var onProgressListener: OnProgressListener? = null
    private var progress = 0f
    private var amplitudes = FloatArray(0)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Bar and gap sizes in pixels: at density 2, a bar is 4 px and a gap 2 px.
     */
    private val barWidth = resources.displayMetrics.density * 2
    private val barGap = resources.displayMetrics.density

    fun setOnProgressListener(listener: OnProgressListener?) {
        onProgressListener = listener
    }

    /**
     * The raw bytes of the audio; each byte is taken as one signed 8-bit sample.
     */
    fun setAudioData(data: ByteArray) {
        // Bars that fit the current width, each bar taking barWidth plus barGap. At density 2 and
        // width 600, that is 600 / 6 = 100 bars. Before layout the width is 0, and 64 bars are
        // used instead.
        val bars = max(1, (width / (barWidth + barGap)).toInt()).let { if (width == 0) 64 else it }
        // Samples per bar, at least 1. With 1000 bytes and 100 bars, each bar covers 10 samples.
        val chunk = max(1, data.size / bars)
        // Fewer bytes than bars gives one bar per byte, so amplitudes can be shorter than the bar
        // count.
        amplitudes = FloatArray(min(bars, data.size)) { i ->
            var peak = 0
            for (j in i * chunk until min(data.size, (i + 1) * chunk)) {
                peak = max(peak, abs(data[j].toInt()))
            }
            // The absolute value of a signed byte is at most 128 (from -128), so peaks scale to 0
            // to 1.
            peak / 128f
        }
        invalidate()
    }

    fun setProgress(progress: Float) {
        setProgress(progress, false)
    }

    private fun setProgress(progress: Float, byUser: Boolean) {
        this.progress = progress.coerceIn(0f, 100f)
        onProgressListener?.onProgressChanged(this.progress, byUser)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Before audio is set, flat placeholder bars fill the width. A zero width gives no bars,
        // and nothing is drawn.
        val count = if (amplitudes.isEmpty()) (width / (barWidth + barGap)).toInt() else amplitudes.size
        if (count == 0) return
        val step = width.toFloat() / count
        val middle = height / 2f
        for (i in 0 until count) {
            // Each bar is at least a tenth of the half-height, so silent stretches still show a
            // sliver.
            val amplitude = if (amplitudes.isEmpty()) 0.1f else max(0.1f, amplitudes[i])
            val half = amplitude * middle
            val x = i * step
            paint.color = waveColor
            // A bar is lit when its centre lies at or before progress. With 100 bars and progress
            // 50, bar 49 (centre 49.5) is full alpha and bar 50 (centre 50.5) is dimmed.
            paint.alpha = if ((i + 0.5f) / count * 100 <= progress) 255 else 90
            // Capping the bar at step keeps each bar inside its own slot, so bars do not overlap
            // on a narrow view.
            canvas.drawRect(x, middle - half, x + min(barWidth, step), middle + half, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Before layout there is no width to map a touch onto, so the event is left unhandled.
        if (width == 0) return false
        // Touches past either edge give values below 0 or above 100, which setProgress clamps.
        val touched = event.x / width * 100
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the gesture while the wave is dragged.
                parent?.requestDisallowInterceptTouchEvent(true)
                onProgressListener?.onStartTracking(progress)
                setProgress(touched, true)
            }
            MotionEvent.ACTION_MOVE -> setProgress(touched, true)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                setProgress(touched, true)
                onProgressListener?.onStopTracking(progress)
                // Reports the gesture as a click so accessibility services see it; the override
                // below exists for that.
                performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
