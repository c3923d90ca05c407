/*
 * Shows a captured photo full-screen so the user can accept or discard it. The file path arrives
 * in the "photo" extra. Confirming returns that same path in the "path" extra with RESULT_OK. The
 * back button finishes without setting a result, so the caller gets the default cancel result.
 */
package com.brivarex.chat.filepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.brivarex.chat.R
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.github.piasy.biv.view.BigImageView
import java.io.File

class CameraPreviewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // BigImageViewer needs an image loader before the layout's BigImageView is inflated and
        // asked to show an image.
        BigImageViewer.initialize(GlideImageLoader.with(this))

        setContentView(R.layout.camera_preview_activity)

        val photoPath = intent.getStringExtra("photo")

        findViewById<BigImageView>(R.id.bigImageView).showImage(Uri.fromFile(File(photoPath)))

        findViewById<LinearLayout>(R.id.confirmBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                setResult(Activity.RESULT_OK, Intent().putExtra("path", photoPath))
                finish()
            }
        })

        findViewById<ImageView>(R.id.backBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}
