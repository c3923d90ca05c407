/*
 * Test screen for the file picker. The floating button opens FilePickerActivity, and a successful
 * result is reduced to a log of how many paths came back.
 */
package com.brivarex.chat.filepicker

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.brivarex.chat.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import timber.log.Timber

class FilePickerTestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.file_picker_empty_activtiy)

        setSupportActionBar(findViewById(R.id.toolbar))


        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {


                // Opens the picker in PHOTO mode, using this activity as the caller that receives
                // the result.
                FilePickerActivity.start(this@FilePickerTestActivity, 3, FilePickerActivity.FilePickerMediaType.PHOTO, false, true)


            }
        })

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results for the picker's own request code are handled, and all others
        // pass through untouched.
        if (resultCode == RESULT_OK && requestCode == FilePickerActivity.REQUEST_CODE) {
            // A successful result without an Intent makes data!! throw here.
            Timber.d("Files paths " + FilePickerActivity.getFilePaths(data!!).size)
        }
    }
}
