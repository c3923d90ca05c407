/*
 * onCreate decodes the source once into source and builds its layout in code: the image filling
 * the height above a crop button. finishWithCrop cuts from that decoded bitmap, not from the
 * scaled view, so the crop is measured in the image's own pixels.
 */
package com.brivarex.chat.filepicker.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.brivarex.chat.R
import java.io.File
import java.io.FileOutputStream

/**
 * Shows the image and, on "crop", cuts the largest centred region of the requested aspect ratio
 * (the whole image when none is set), writes it as a JPEG to the cache folder and returns its
 * file uri. Back cancels with no result.
 */
class CropImageActivity : AppCompatActivity() {

    /**
     * Null when no uri came in or decoding failed; crop then cancels.
     */
    private var source: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.getParcelableExtra<Uri>(CropImage.EXTRA_SOURCE)
        // Decoding runs on the main thread inside onCreate.
        source = uri?.let { decode(it) }

        val image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setImageBitmap(source)
        }
        val crop = Button(this).apply {
            setText(R.string.crop_image_menu_crop)
            setOnClickListener { finishWithCrop() }
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(crop, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.END
            })
        }
        setContentView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun decode(uri: Uri): Bitmap? =
        try {
            // A null stream or undecodable data gives null, and any exception is logged and also
            // gives null.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            timber.log.Timber.e(e, "Failed reading the image to crop")
            null
        }

    private fun finishWithCrop() {
        val bitmap = source
        if (bitmap == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        val aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0)
        val aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0)
        var width = bitmap.width
        var height = bitmap.height
        // Shrinks whichever side is too long for the ratio: 1000x600 at 1:1 has 1000 > 600, so
        // width becomes 600 and a 600x600 square is kept.
        if (aspectX > 0 && aspectY > 0) {
            if (width * aspectY > height * aspectX) {
                width = height * aspectX / aspectY
            } else {
                // e.g. 600x1000 at 4:3: 1800 > 4000 fails, so height becomes 600*3/4 = 450.
                height = width * aspectY / aspectX
            }
        }
        // Half of the removed length on each axis centres the region, e.g. (1000 - 600) / 2 = 200
        // pixels from the left.
        val cropped = Bitmap.createBitmap(
            bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height
        )
        // The millisecond timestamp gives each crop its own name in the cache folder.
        val out = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        FileOutputStream(out).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A file uri that CropImage.getActivityResult reads back under EXTRA_RESULT.
        setResult(Activity.RESULT_OK, Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)))
        finish()
    }
}
