/*
 * Runs one contact upload per start on an IO thread and stops the service when it finishes.
 * readContacts builds a JSON array of names and digit-only numbers from the phone's contacts
 * provider; sync posts it to the Api, parses the returned users, writes them through userDao, then
 * adds a relation from the active user to each found user that has none yet. The companion's
 * volatile flag is shared with all callers, so starts during a running sync are ignored.
 */
package com.brivarex.chat.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.provider.ContactsContract
import com.brivarex.chat.App
import com.brivarex.chat.api.Api
import com.brivarex.chat.entities.Relation
import com.brivarex.chat.entities.User2
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.ReceiptDao
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber
import javax.inject.Inject

/**
 * Syncs the phone's contacts: sends their names and numbers to the server, which answers with
 * the app's users among them; those are stored as users and as the signed-in user's contacts.
 * One sync runs at a time; the service stops itself when it ends.
 */
class ContactService2 : Service() {

    @Inject
    lateinit var api: Api
    // The users and the signed-in user's contact relations.
    @Inject
    lateinit var userDao: ConversationDao
    @Inject
    lateinit var relationDao: ReceiptDao

    override fun onCreate() {
        super.onCreate()
        (application as App).diComponent.inject(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Start requests arrive on the main thread, so this check and set cannot interleave with
        // another start.
        if (!syncInProgress) {
            syncInProgress = true
            // The network call and database writes block, so sync runs on an IO thread rather than
            // the main thread.
            Schedulers.io().scheduleDirect {
                try {
                    sync()
                } catch (e: Exception) {
                    Timber.e(e, "Contact sync failed")
                } finally {
                    // Runs on success, on an early return and on failure alike, so the flag is
                    // always reset and the service always stops.
                    syncInProgress = false
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun sync() {
        val contacts = readContacts()
        // No readable contacts means no request at all.
        if (contacts.size() == 0) return
        val body = JsonObject().apply { add("contacts", contacts) }.toString()
            .toRequestBody("application/json".toMediaTypeOrNull())
        // blockingFirst waits on this IO thread; a response without data or without a users array
        // stores nothing.
        val users = api.syncContact(body).blockingFirst().data?.getAsJsonArray("users") ?: return
        val found = users.map { App.gson.fromJson(it, User2::class.java) }
        if (found.isEmpty()) return
        // Users are stored before relations, and only users the server returned.
        userDao.insertOrReplace(found)
        val me = userDao.getActiveUser() ?: return
        // Users who already have a relation with the active user are skipped, so repeated syncs
        // add no duplicate rows.
        val relations = found
            .filter { relationDao.countRelations(me.userId, it.userId) == 0 }
            .map { Relation(userId = me.userId, contactId = it.userId, status = 1) }
        relationDao.insertAll(relations)
    }

    /**
     * The phone's contacts as [{"name": ..., "phone": ...}]; empty without the contacts
     * permission.
     */
    private fun readContacts(): JsonArray {
        val result = JsonArray()
        try {
            contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ), null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Rows without a number are skipped; a missing name is sent as "".
                    val phone = cursor.getString(1) ?: continue
                    result.add(JsonObject().apply {
                        addProperty("name", cursor.getString(0) ?: "")
                        // Only digits and '+' survive: "+1 (555) 010-2000" becomes "+15550102000".
                        addProperty("phone", phone.filter { it.isDigit() || it == '+' })
                    })
                }
            }
        } catch (e: SecurityException) {
            // Without permission the array stays empty and sync returns before calling the server.
            Timber.w(e, "No permission to read contacts")
        }
        return result
    }

    companion object {
        /**
         * Written on the IO thread and read from other threads through isSyncInProgress.
         */
        @Volatile
        private var syncInProgress = false

        @JvmStatic
        fun isSyncInProgress(): Boolean = syncInProgress
    }
}
