/*
 * Reads the device's image store and contacts provider and wraps each result in a Single that
 * emits once its query work finishes. loadImageBuckets runs one query to pick the buckets, then
 * one query per bucket to gather that bucket's images into a flat list of ChatNotification.
 * loadContacts walks every contact, queries phone rows for those that have numbers, and turns each
 * valid number into a User2. The queries run on whatever thread subscribes, so callers choose the
 * scheduler.
 */
package com.brivarex.chat.fragments.attachments

import com.brivarex.chat.helpers.isValidPhone
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import android.provider.MediaStore
import com.brivarex.chat.entities.ChatNotification
import com.brivarex.chat.entities.StringPair
import com.brivarex.chat.entities.User2
import io.reactivex.Single
import java.io.File

class DeviceDataSource(private val context: Context) {

    fun loadImageBuckets(): Single<ArrayList<ChatNotification>> {
        return Single.create {sub ->
            val result = ArrayList<ChatNotification>()

            val projection = arrayOf(MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA)
            // Rows are sorted by DATE_ADDED ascending, so walking backwards from the last row
            // visits the newest images first.
            val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED)

            cursor?.let {cur ->

                val bucketBucketFolder = ArrayList<StringPair>(cur.count)
                val buckets = HashSet<Long>()

                // One entry per bucket, taken from its newest image
                if (cur.moveToLast()) {
                    do {
                        val bucketId: Long = cur.getLong(cur.getColumnIndex(projection[0]))
                        val bucketName = cur.getString(cur.getColumnIndex(projection[1]))
                        val data = cur.getString(cur.getColumnIndex(projection[2]))

                        // A bucket is taken only once, at its newest image whose file still
                        // exists; if none of its files exist, the bucket is skipped entirely.
                        if (!buckets.contains(bucketId)) {
                            val file = File(data)
                            if(file.exists()){
                                // The pair holds the bucket id as text and a file path; only the
                                // id is read in the second pass.
                                bucketBucketFolder.add(StringPair(bucketId.toString(), data))
                                buckets.add(bucketId)
                            }
                        }
                    } while (cur.moveToPrevious());
                }

                cur.close()

                val chatNotifications = ArrayList<StringPair>()
                chatNotifications.clear()
                chatNotifications.addAll(bucketBucketFolder)

                // Example: bucket X has 3 existing images and bucket Y has 2, and X holds the
                // newest image overall; the result is X's 3 entries newest first, then Y's 2.
                if (chatNotifications.size > 0) {
                    for (i in 0 until chatNotifications.size) {
                        // Despite its name, this holds the bucket id taken from the pair's first
                        // element.
                        val bucketName = chatNotifications[i].first
                        val photoIds = HashSet<Long>()

                        // This second query filters by bucket id, not by bucket display name.
                        val bucketCursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            MediaStore.Images.Media.BUCKET_ID + " =?", arrayOf(bucketName!!),
                            MediaStore.Images.Media.DATE_ADDED) ?: return@create

                        val images = ArrayList<ChatNotification>(bucketCursor.count)
                        if (bucketCursor.moveToLast()) {
                            do {
                                // projection[0] is BUCKET_ID, so every entry from one bucket gets
                                // the same id.
                                val id: Long = bucketCursor.getLong(bucketCursor.getColumnIndex(projection[0]))
                                val name = bucketCursor.getString(bucketCursor.getColumnIndex(projection[1]))
                                val data = bucketCursor.getString(bucketCursor.getColumnIndex(projection[2]))

                                val isSelected = photoIds.contains(id)
                                val notification = File(data)
                                // Entries whose files no longer exist on disk are left out, so the
                                // result can be shorter than the row count.
                                if(notification.exists()){
                                    val chatNotification = ChatNotification(id, notification.nameWithoutExtension, data, isSelected)
                                    images.add(chatNotification)
                                }
                            } while (bucketCursor.moveToPrevious())
                        }
                        bucketCursor.close()
                        result.addAll(images)
                    }
                    sub.onSuccess(result)
                }else{
                    sub.onSuccess(ArrayList())
                }
            }

        }
    }


    fun loadContacts(): Single<List<User2>> {

        val phoneList = ArrayList<User2>()
        val userList = ArrayList<User2>()

        return Single.create {sub ->

            val contentResolver: ContentResolver = context.contentResolver

            val cursor: Cursor? = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)

            // A missing cursor counts as zero rows, so the Single then emits an empty list.
            if ((cursor?.count ?: 0) > 0) {

                while (cursor != null && cursor.moveToNext()) {
                    val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                    val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))

                    // Only contacts flagged with a phone number get the second query, which
                    // fetches every phone row belonging to this contact id.
                    if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        val pCur = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            arrayOf(id), null
                        )


                        while (pCur!!.moveToNext()) {
                            val phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                            // Empty numbers are dropped before isValidPhone is called.
                            if (phoneNo.isNotEmpty()) {
                                if (isValidPhone(phoneNo)) {
                                    // Each valid number becomes its own User2 with id -1L and the
                                    // contact's display name, so a contact with two numbers
                                    // appears twice.
                                    phoneList.add(User2(-1L, phoneNo, firstName = name))
                                }
                            }
                        }
                        pCur.close()
                    }
                }
            }
            cursor?.close()

            userList.addAll(phoneList)
            sub.onSuccess(userList)
        }
    }
}
