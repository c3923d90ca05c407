/*
 * Binds one FpItem into a list row. It sets the title text, picks a preview for the row's image
 * from the file's extension, then shows or hides a check mark from the selected flag. JPG, JPEG,
 * PNG and SVG files are loaded from the file itself through Glide, with a type icon shown if
 * loading fails. Other listed extensions get a fixed drawable, and every unlisted one gets a
 * generic file icon. The context, row view and click callback are passed on to the
 * FilePickerViewHolder constructor, and the context is also kept here for Glide and drawable
 * lookups.
 */
package com.brivarex.chat.filepicker

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.brivarex.chat.R
import com.brivarex.chat.helpers.GlideApp
import java.io.File

class FpItemViewHolder(
    private val context: Context,
    itemView: View,
    fpItemClickCallback: FpItemClickCallback
) : FilePickerViewHolder(context, itemView, fpItemClickCallback) {
    /**
     * Sets the title, preview and check mark on every call, so nothing from an earlier binding of
     * this reused holder stays visible.
     */
    override fun bind(fpItem: FpItem) {
        itemView.findViewById<TextView>(R.id.titleV).text = fpItem.title
        // Cancels any pending Glide load on the preview first, so a load started for an image the
        // row showed before cannot finish later and cover the icon set below.
        GlideApp.with(context).clear(itemView.findViewById<ImageView>(R.id.previewV))

        // Matches on the text after the last dot of the file name, uppercased so case is ignored:
        // "/sdcard/Photo.jpeg" gives "JPEG" and "backup.tar.gz" gives "GZ", which falls to the
        // generic icon.
        when (File(fpItem.path).extension.uppercase()) {

            "JS" -> {
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context, R.drawable.brivarex_ic_file_js
                        )
                    )
            }

            "DOC" -> {
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_doc
                        )
                    )
            }

            "HTM" -> {
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_htm
                        )
                    )
            }

            "ISO" -> {
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_iso
                        )
                    )
            }

            "JPG" -> {
                // Image types are decoded from the file on disk; the JPG icon appears only when
                // Glide reports a load error.
                GlideApp.with(context)
                    .load(File(fpItem.path))
                    .error(R.drawable.brivarex_ic_file_jpg)
                    .into(itemView.findViewById<ImageView>(R.id.previewV))
            }

            "MP3" -> {
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_mp3
                        )
                    )
            }
            "MP4" -> {
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_mp4
                        )
                    )
            }

            "PDF" -> {
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_pdf
                        )
                    )
            }


            "PNG" -> {
                // PNG takes the same Glide path as JPG, with its own error icon.
                GlideApp.with(context)
                    .load(File(fpItem.path))
                    .error(R.drawable.brivarex_ic_file_png)
                    .into(itemView.findViewById<ImageView>(R.id.previewV))
            }

            "PPT" -> {
                // PPT reuses the DOC icon, as do XLS and DOCX below, so all office documents look
                // the same.
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_doc
                        )
                    )
            }

            "SVG" -> {
                // SVG goes through the same Glide load; if Glide cannot produce an image from the
                // file, the SVG icon is shown instead.
                GlideApp.with(context)
                    .load(File(fpItem.path))
                    .error(R.drawable.brivarex_ic_file_svg)
                    .into(itemView.findViewById<ImageView>(R.id.previewV))
            }

            "TXT" -> {
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_txt
                        )
                    )
            }

            "XLS" -> {
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_doc
                        )
                    )
            }

            "XML" -> {
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_xml
                        )
                    )
            }

            "ZIP" -> {
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_zip
                        )
                    )
            }


            "DOCX" -> {
                // DOCX is a separate branch from DOC because matching uses the whole extension, so
                // "DOCX" never matches "DOC".
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_doc
                        )
                    )
            }
            "HTML" -> {
                // HTML shares the HTM icon, so both spellings of the extension look alike.
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_htm
                        )
                    )
            }
            "JPEG" -> {
                // JPEG is handled exactly like JPG, including the JPG error icon.
                GlideApp.with(context)
                    .load(File(fpItem.path))
                    .error(R.drawable.brivarex_ic_file_jpg)
                    .into(itemView.findViewById<ImageView>(R.id.previewV))
            }
            "JSON" -> {
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_json
                        )
                    )
            }
            else -> {
                // Covers every extension not listed above, including names with no dot at all.
                itemView.findViewById<ImageView>(R.id.previewV)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.brivarex_ic_file_file
                        )
                    )
            }

        }
        // Visibility is set in both branches because holders are reused: setting it only when
        // selected would leave a check mark on a row later bound to an unselected item. GONE also
        // removes the check mark from layout rather than only hiding it.
        if (fpItem.selected)
            itemView.findViewById<ImageView>(R.id.checkImg).visibility = View.VISIBLE
        else
            itemView.findViewById<ImageView>(R.id.checkImg).visibility = View.GONE
    }
}
