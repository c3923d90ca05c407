/*
 * onCreate reads the media type and limit from the intent that start builds, loads items once from
 * the media store or the Downloads folder, and binds them to a three-column grid. Taps reach
 * onItemClick, which either returns the tapped file or flips its selected flag. finishWith packs
 * the chosen paths and the media type into the result that getPaths and getMediaType read back.
 * items is the one list shared by the adapter, the click handler and the done button.
 */
package com.brivarex.chat.filepicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivarex.chat.R
import java.io.File

/**
 * Lists the device's photos, videos, audio or files (newest first) and returns the paths the user
 * picks, as the result of request code REQUEST_CODE. With a limit of one, a tap returns that file
 * at once; otherwise taps toggle the selection (up to the limit) and "done" returns it.
 */
class FilePickerActivity : AppCompatActivity(), FpItemClickCallback {

    /**
     * Each item stores the ordinal of this type, so reordering the constants changes the numbers
     * items carry.
     */
    enum class FilePickerMediaType {
        PHOTO,
        VIDEO,
        AUDIO,
        FILE
    }

    /**
     * Filled once in onCreate and never reloaded, so a grid position indexes straight into it.
     */
    private val items = ArrayList<FpItem>()
    private lateinit var mediaType: FilePickerMediaType
    private var maxCount = 1
    private lateinit var adapter: Adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_picker)
        mediaType = intent.getSerializableExtra(EXTRA_MEDIA_TYPE) as? FilePickerMediaType
            ?: FilePickerMediaType.PHOTO
        // A limit of 0 or below becomes 1, so such a caller gets single-tap mode.
        maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 1).coerceAtLeast(1)

        // Loading runs on the main thread before the adapter is created, so the grid shows the
        // full list from its first layout.
        items.addAll(loadItems())
        adapter = Adapter()
        findViewById<RecyclerView>(R.id.filePickerList)!!.apply {
            layoutManager = GridLayoutManager(this@FilePickerActivity, 3)
            adapter = this@FilePickerActivity.adapter
        }
        // Sends every selected path; with nothing selected, finishWith returns and the screen
        // stays open.
        findViewById<TextView>(R.id.filePickerDone)!!.setOnClickListener {
            finishWith(items.filter { it.selected }.map { it.path })
        }
        findViewById<TextView>(R.id.filePickerEmpty)!!.visibility =
            if (items.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
    }

    override fun onItemClick(position: Int) {
        // Ignores a click from a holder that is no longer bound to a position.
        if (position == RecyclerView.NO_POSITION) return
        val item = items[position]
        // With a limit of one there is no selection state; the tapped file is returned straight
        // away.
        if (maxCount == 1) {
            finishWith(listOf(item.path))
            return
        }
        // Selecting stops at the limit, e.g. with maxCount 3 and three items picked, a fourth tap
        // does nothing; deselecting is always allowed.
        if (!item.selected && items.count { it.selected } >= maxCount) return
        item.selected = !item.selected
        adapter.notifyItemChanged(position)
    }

    private fun finishWith(paths: List<String>) {
        // An empty list sets no result and leaves the activity open.
        if (paths.isEmpty()) return
        // The media type travels back with the paths so the caller can learn it through
        // getMediaType.
        setResult(
            Activity.RESULT_OK, Intent()
                .putStringArrayListExtra(EXTRA_PATHS, ArrayList(paths))
                .putExtra(EXTRA_MEDIA_TYPE, mediaType)
        )
        finish()
    }

    private fun loadItems(): List<FpItem> {
        // FILE bypasses the media store and lists the Downloads folder instead.
        val uri: Uri = when (mediaType) {
            FilePickerMediaType.PHOTO -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            FilePickerMediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            FilePickerMediaType.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            FilePickerMediaType.FILE -> return loadFiles()
        }
        val found = ArrayList<FpItem>()
        try {
            // Asks only for the path column, newest first by DATE_ADDED; a null cursor leaves the
            // list empty.
            contentResolver.query(
                uri, arrayOf(MediaStore.MediaColumns.DATA), null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC"
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val path = cursor.getString(0) ?: continue
                    found.add(FpItem(path, mediaType.ordinal, File(path).name, 0))
                }
            }
        } catch (e: SecurityException) {
            // Without read permission the query throws; whatever was found so far is returned, and
            // an empty list shows the empty label.
            timber.log.Timber.w(e, "No permission to read the media store")
        }
        return found
    }

    private fun loadFiles(): List<FpItem> {
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // listFiles gives null for a missing or unreadable folder, which is treated as empty;
        // subfolders are dropped and files are sorted newest-modified first.
        return (folder.listFiles() ?: emptyArray())
            .filter { it.isFile }
            .sortedByDescending { it.lastModified() }
            .map { FpItem(it.absolutePath, mediaType.ordinal, it.name, 0) }
    }

    private inner class Adapter : RecyclerView.Adapter<FilePickerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilePickerViewHolder =
            FpItemViewHolder(
                this@FilePickerActivity,
                LayoutInflater.from(parent.context).inflate(R.layout.file_picker_item, parent, false),
                this@FilePickerActivity
            )

        override fun onBindViewHolder(holder: FilePickerViewHolder, position: Int) =
            holder.bind(items[position])

        override fun getItemCount() = items.size

        override fun onViewRecycled(holder: FilePickerViewHolder) = holder.onRecycled()
    }

    companion object {
        // Every pick comes back under this request code.
        const val REQUEST_CODE = 4543
        private const val EXTRA_PATHS = "file_picker_paths"
        private const val EXTRA_MEDIA_TYPE = "file_picker_media_type"
        private const val EXTRA_MAX_COUNT = "file_picker_max_count"

        /**
         * Builds the request intent that onCreate reads; maxCount goes in unclamped and is clamped
         * there.
         */
        private fun intent(
            context: Context, maxCount: Int, mediaType: FilePickerMediaType
        ) = Intent(context, FilePickerActivity::class.java)
            .putExtra(EXTRA_MAX_COUNT, maxCount)
            .putExtra(EXTRA_MEDIA_TYPE, mediaType)

        /**
         * Opens the picker for up to maxCount files of mediaType. The two flags are the
         * caller's display options; this picker shows the same grid for every combination.
         */
        @JvmStatic
        @JvmOverloads
        fun start(
            fragment: Fragment, maxCount: Int = 1,
            mediaType: FilePickerMediaType = FilePickerMediaType.PHOTO,
            flag1: Boolean = false, flag2: Boolean = false
        ) {
            // The result arrives in the fragment's onActivityResult under REQUEST_CODE.
            fragment.startActivityForResult(
                intent(fragment.requireContext(), maxCount, mediaType), REQUEST_CODE
            )
        }

        @JvmStatic
        @JvmOverloads
        fun start(
            activity: Activity, maxCount: Int = 1,
            mediaType: FilePickerMediaType = FilePickerMediaType.PHOTO,
            flag1: Boolean = false, flag2: Boolean = false
        ) {
            activity.startActivityForResult(intent(activity, maxCount, mediaType), REQUEST_CODE)
        }

        /**
         * Opens the picker for one photo; its result comes back to the fragment as an activity
         * result either way.
         */
        @JvmStatic
        fun open(fragment: Fragment, isIntent: Boolean = false) = start(fragment)

        /**
         * An intent without the paths extra yields an empty list.
         */
        @JvmStatic
        fun getPaths(data: Intent): List<String> =
            data.getStringArrayListExtra(EXTRA_PATHS) ?: emptyList()

        @JvmStatic
        fun getSelectedFiles(data: Intent): List<String> = getPaths(data)

        @JvmStatic
        fun getFilePaths(data: Intent): List<String> = getPaths(data)

        @JvmStatic
        fun getMediaType(data: Intent): FilePickerMediaType =
            data.getSerializableExtra(EXTRA_MEDIA_TYPE) as? FilePickerMediaType
                ?: FilePickerMediaType.PHOTO
    }
}
