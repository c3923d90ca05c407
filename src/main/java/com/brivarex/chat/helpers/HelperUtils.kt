/*
 * Collects app-wide helpers. Rx extension functions apply the shared transformer singletons,
 * either to run work on the IO scheduler and deliver results on the Android main thread, or to
 * report errors to Crashlytics. Alongside them are view, image, file, text and relative-time
 * utilities. Most functions stand alone. loadAvatar builds on initials, dpToPx and the rounded
 * Glide options. screenSize keeps its result in a file-level cache that all later calls share.
 */
package com.brivarex.chat.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brivarex.chat.R
import com.brivarex.chat.helpers.customviews.AvatarGenerator
import com.brivarex.chat.helpers.customviews.colors.AvatarColors
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.SingleTransformer
import java.io.BufferedReader
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random

/**
 * Filled by the first screenSize call and never cleared, so every later call returns that first
 * measurement whatever context it is given.
 */
private var cachedDimension: Dimensions? = null


/**
 * Casts the Any-typed singleton to the caller's element type; this works because the transformer
 * only switches schedulers and never reads the items.
 */
fun <T> schedulers() = IoMainFlowableTransformer as FlowableTransformer<T, T>

fun <T> Flowable<T>.ioMainFlowable() = this.compose(schedulers<T>())

fun <T> Single<T>.ioMainSingle() = this.compose(IoMainSingleTransformer as SingleTransformer<T, T>)

fun Completable.ioMainCompletable() = this.compose(IoMainCompletableTransformer)

fun <T> Observable<T>.ioMainObservable() =
    this.compose(IoMainObservableTransformer as ObservableTransformer<T, T>)


/**
 * Errors are logged through Crashlytics and still delivered to the subscriber, since doOnError
 * only observes them.
 */
fun <T> Flowable<T>.logErrorFlowable() = this.compose(LogErrorFlowableTransformer as FlowableTransformer<T, T>)

fun <T> Single<T>.logErrorSingle() = this.compose(LogErrorSingleTransformer as SingleTransformer<T, T>)

fun View.hide() {
    // GONE also frees the view's layout space, unlike INVISIBLE.
    this.visibility = View.GONE
}

fun View.show() {
    this.visibility = View.VISIBLE
}

fun isValidPhone(string: String): Boolean {

    // Accepts an optional 0 then 9, or 989, followed by exactly nine digits, with no spaces or
    // plus sign; e.g. "09123456789" and "9123456789" match, "+989123456789" does not.
    val regex = Regex("^(0?9|989)[0-9]{9}\$")
    return string.matches(regex)

}

@SuppressLint("HardwareIds")
fun androidId(context: Context): String =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)


fun screenSize(context: Context): Dimensions {
    cachedDimension?.let { return it }
    with(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) {
        val display = defaultDisplay
        val size = Point()
        display.getSize(size)
        return Dimensions(size.x, size.y).also { cachedDimension = it }
    }
}

/**
 * Scales a size to fit a boundary, keeping its aspect ratio, with integer division truncating.
 * Width is fitted first: when the size is too wide, or narrower with exactFit, height follows the
 * width ratio. If the height then overflows, both sides are recomputed from the height ratio. E.g.
 * 400x1200 into 600x600 with exactFit becomes 600x1800, then 200x600.
 */
fun fitWithin(imgSize: Dimensions, boundary: Dimensions, exactFit: Boolean): Dimensions {

    fun sides(value: Dimensions) = Pair(value.width, value.height)

    // An empty size is returned unchanged before any division by its sides.
    if (imgSize.isEmpty()) return imgSize

    val (imgWidth, imgHeight) = sides(imgSize)
    val (boundaryWidth, boundaryHeight) = sides(boundary)
    var width = imgWidth
    var height = imgHeight

    if (imgWidth > boundaryWidth || (exactFit && imgWidth < boundaryWidth)) {
        height = imgHeight * boundaryWidth / imgWidth
        width = boundaryWidth
    }
    if (height > boundaryHeight) {
        // scaled from the original size, not from the width-fitted one
        width = imgWidth * boundaryHeight / imgHeight
        height = boundaryHeight
    }
    return Dimensions(width, height)
}


fun setViewSize(view: View, dimension: Dimensions) {
    val layoutParams = view.layoutParams
    layoutParams.width = dimension.width
    layoutParams.height = dimension.height
    // Reassigning the params, not only mutating them, makes the view request a new layout; the
    // view must already have layout params or the first access fails.
    view.layoutParams = layoutParams
}

fun dpToPx(dp: Int): Int {
    val metrics = Resources.getSystem().displayMetrics
    // Uses the system display metrics rather than a Context's; e.g. 15 dp at density 2.75 gives
    // 41.25, truncated to 41.
    val px = dp * (metrics.density)
    return px.toInt()
}

fun mimeType(ext: String): String {
    val mimeMap = MimeTypeMap.getSingleton()
    // The extension is expected without a leading dot; unknown extensions fall back to generic
    // binary.
    return mimeMap.getMimeTypeFromExtension(ext) ?: "application/octet-stream"
}

fun Context.getDimenOffset() = resources.getDimensionPixelOffset(R.dimen.swipe_left_offset)



fun md5(s: String): String =
    try {
        val bytes = s.toByteArray(charset("UTF-8"))

        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") {
            // Each byte is masked to 0..255 so negative bytes still print as two lowercase hex
            // digits, giving 32 characters in all.
            String.format("%02x", it.toInt() and 0xff)
        }
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
        ""
    }

/**
 * Rounds corners through RoundedCornersTransformation with the given radius, and a margin that
 * defaults to 3.
 */
fun GlideRequestBuilder<Drawable>.applyRoundedDrawable(radius: Int, margin: Int = 3) =
    apply(RequestOptions().transform(RoundedCornersTransformation(radius, margin)))

fun GlideRequestBuilder<Bitmap>.applyRoundedBitmap(radius: Int, margin: Int = 3) =
    apply(RequestOptions().transform(RoundedCornersTransformation(radius, margin)))

// Access Resources
fun readAssetText(mgr: AssetManager, path: String): String {
    var text = ""
    var stream: InputStream? = null
    var reader: BufferedReader? = null
    try {
        stream = mgr.open(path)
        reader = BufferedReader(InputStreamReader(stream))
        // The first line is taken without a separator and each later line gets a leading '\n', so
        // the result never ends with a newline even when the asset does.
        text = reader.readLine()
        while (true) {
            val line = reader.readLine() ?: break
            text += '\n' + line
        }
    } catch (e: Exception) {
        // on failure the lines read so far are returned
        e.printStackTrace()
    } finally {
        // Stream and reader are closed in separate try blocks so a failure closing one still lets
        // the other close; close errors are ignored.
        try {
            stream?.close()
        } catch (e: IOException) {
        }
        try {
            reader?.close()
        } catch (e: IOException) {
        }
    }
    return text
}


/**
 * Returns at most two characters, the first letter of each space-separated word in order; empty
 * pieces from repeated spaces are skipped, so "ab  cd ef" gives "ac" and "" gives "".
 */
fun String.initials(): String {
    val separator = " "
    val split = split(separator)
    if (split.isEmpty()) return ""
    var initials = ""
    for (s in split) {
        if (initials.length >= 2) {
            break
        }
        if (s.isNotEmpty()) {
            initials += s[0]
        }
    }
    return initials
}


fun ImageView.loadAvatar(
    photoPath: String,
    name: String,
    key: Any? = null,
    size: Int = dpToPx(15)
) {
    // Cancels any earlier Glide load into this view and clears its drawable, so a reused view does
    // not keep the previous avatar while the new one loads.
    Glide.with(this).clear(this)
    this.setImageDrawable(null)

    val initials = name.initials()
    // The color comes from key, or from the name's hash when key is null, so the same key or name
    // always gets the same color.
    val textDrawable = AvatarGenerator.builder()
            .generate(initials, AvatarColors.forKey(key ?: name.hashCode()), size)
    // With a photo path, the initials drawable is only a placeholder until Glide delivers the
    // image, rounded with size as the radius; otherwise it is the final image.
    if (photoPath.isNotEmpty()) {
        GlideApp.with(context)
            .load(photoPath)
            .placeholder(textDrawable)
            .applyRoundedDrawable(size)
            .into(this)
    } else {
        this.setImageDrawable(textDrawable)
    }
}

@SuppressLint("MissingPermission")
fun mediaDirectory(media: MediaType2): File {
    // Media lives in a "Stars" folder at the root of external storage, with one subfolder per
    // media type.
    val appDataDir = File(Environment.getExternalStorageDirectory(), "Stars")
    val mediaDir = when (media) {
        MediaType2.AUDIO -> File(appDataDir, "audios")
        MediaType2.VOICE -> File(appDataDir, "voices")
        MediaType2.IMAGE -> File(appDataDir, "images")
        MediaType2.FILE -> File(appDataDir, "files")
        MediaType2.VIDEO -> File(appDataDir, "videos")
        MediaType2.VIDEOSHOTS -> File(appDataDir, "videoshots")
        MediaType2.VIDEO_STORY -> File(appDataDir, "videostory")
    }
    // The .nomedia marker is written only when the folder is created here, so an existing folder
    // without one stays as it is.
    if (!mediaDir.exists()) {
        mediaDir.mkdirs()
        File(mediaDir, ".nomedia").createNewFile()
    }
    return mediaDir
}


fun toBitmap(drawable: Drawable): Bitmap {
    // A BitmapDrawable's bitmap is returned directly, without redrawing.
    if (drawable is BitmapDrawable) {
        return drawable.bitmap
    }

    // Drawables without an intrinsic size, such as plain colors, report -1, so a 1x1 bitmap is
    // drawn instead.
    val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
    val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1

    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)

    return bitmap
}

/**
 * Sums file lengths recursively. A missing path gives 0, and a null from listFiles, e.g. for a
 * plain file, counts as no children.
 */
fun getFolderSize(dir: File): Long {
    var size: Long = 0
    if (dir.exists()) {
        for (child in dir.listFiles().orEmpty()) {
            size += if (child.isDirectory) getFolderSize(child) else child.length()
        }
    } else {

        return 0L
    }
    return size
}

/**
 * Only children the filter accepts are visited: files are deleted, and directories are descended
 * into but kept themselves.
 */
fun deleteFiles(dir: File, exclude: FileFilter) {
    if (dir.exists())
        for (child in dir.listFiles(exclude).orEmpty()) {
            if (child.isDirectory) {
                deleteFiles(child, exclude)
            } else {
                child.delete()
            }
        }
}

/**
 * Both ends are inclusive: 1..6 gives nextInt(6) + 1, so 1 to 6. An empty range makes the bound
 * zero or negative, which nextInt rejects with IllegalArgumentException.
 */
fun IntRange.randomInt() = Random().nextInt((last + 1) - first) + first


/**
 * Replaces the avatar with the saved-messages icon on a circular clickable background and sets the
 * title text to match.
 */
fun ImageView.showSavedMessageStyle(padding: Int = dpToPx(8), textView: TextView) {
    setImageDrawable(ContextCompat.getDrawable(context, R.drawable.user_circle_solid))
    setPadding(padding, padding, padding, padding)
    background = ContextCompat.getDrawable(context, R.drawable.clickable_circle)
    textView.text = context.getString(R.string.saved_messages)
}

fun timeAgo(c: Context, date: Long): String {
    // date is in epoch seconds, hence the scaling to milliseconds.
    val messageCalendar =
        Calendar.getInstance().apply { time = Date(date * 1000) }

    val currentCalendar =
        Calendar.getInstance().apply { time = Date() }

    // Months count across the turn of the year, and a year once the message's day of the month
    // comes round again. The other differences compare one calendar field alone, so the branches
    // below go from years down to minutes.
    val monthsDifference =
        12 * (currentCalendar.get(Calendar.YEAR) - messageCalendar.get(Calendar.YEAR)) +
        currentCalendar.get(Calendar.MONTH) - messageCalendar.get(Calendar.MONTH)
    // E.g. 36 months apart with today's day of month 10 and the message's 15: 36 - 1 = 35, and 35
    // / 12 gives 2 years.
    val yearsDifference = (monthsDifference -
        if (currentCalendar.get(Calendar.DAY_OF_MONTH) < messageCalendar.get(Calendar.DAY_OF_MONTH)) 1 else 0) / 12
    val dayDifference =
        currentCalendar.get(Calendar.DAY_OF_MONTH) - messageCalendar.get(Calendar.DAY_OF_MONTH)
    val hourDifference = currentCalendar.get(Calendar.HOUR) - messageCalendar.get(Calendar.HOUR)
    val minuteDifference =
        currentCalendar.get(Calendar.MINUTE) - messageCalendar.get(Calendar.MINUTE)

    // Over five years gives a fixed phrase, and one to five years a count with a singular or
    // plural label. A month or more, or over seven days, gives day and short month, and one to
    // seven days the weekday name. Anything newer gives the message's 24-hour time, e.g. 9:05.
    return when {
        yearsDifference > 5 -> c.getString(R.string.long_time_ago)
        yearsDifference >= 1 -> "$yearsDifference " + c.getString(if (yearsDifference == 1) R.string.dateYear else R.string.dateYears)
        monthsDifference >= 1 -> SimpleDateFormat("d MMM", Locale.getDefault()).format(messageCalendar.time)
        dayDifference > 7 -> return SimpleDateFormat("d MMM", Locale.getDefault()).format(
            messageCalendar.time
        )
        dayDifference >= 1 -> return SimpleDateFormat(
            "E",
            Locale.getDefault()
        ).format(messageCalendar.time)

        hourDifference >= 1 -> String.format(
            Locale.ENGLISH,
            "%d:%02d",
            messageCalendar.get(Calendar.HOUR_OF_DAY),
            messageCalendar.get(Calendar.MINUTE)
        )
        minuteDifference >= 1 -> String.format(
            Locale.ENGLISH,
            "%d:%02d",
            messageCalendar.get(Calendar.HOUR_OF_DAY),
            messageCalendar.get(Calendar.MINUTE)
        )

        else -> String.format(
            Locale.ENGLISH,
            "%d:%02d",
            messageCalendar.get(Calendar.HOUR_OF_DAY),
            messageCalendar.get(Calendar.MINUTE)
        )
    }
}
