/*
 * Shows one image file with back and done buttons and reports the choice to its caller as the
 * activity result.
 */
package com.brivarex.chat.activities

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import com.brivarex.chat.R
import com.brivarex.chat.helpers.GlideHelper
import java.io.File

/**
 * Last look at a cropped photo before it goes to the compose screen. Started with the photo's
 * path under "file"; done returns that path under "imagePath" with RESULT_OK, back cancels.
 */
class PhotoEditorActivity : BaseActivity() {

    private var filePath = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_photo_editor
    }

    override fun readExtras() {
        // A missing extra leaves the path empty; done then returns an empty "imagePath".
        filePath = intent.getStringExtra("file") ?: ""
    }

    override fun setupViews() {
        GlideHelper.with(this)
            .load(File(filePath))
            .into(findViewById<ImageView>(R.id.editorImage))

        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        findViewById<ImageView>(R.id.doneBtn).setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("imagePath", filePath))
            finish()
        }
    }
}
