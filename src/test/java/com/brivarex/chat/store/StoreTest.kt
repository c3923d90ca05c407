/*
 * Exercises the Room AppDatabase that App's Dagger component provides, writing each table through
 * its DAO and checking what the queries return. provided() reads a named Provider field of
 * ChatComponent by reflection, so the test gets the same database and CurrentUserHolder that the
 * app's wiring makes. The checks cover ordering, offset and keyset paging, joined referenced
 * messages, IGNORE conflicts, deletes that remove dependent rows, and unique relations. The
 * migration test rewrites the file into a version-1 shape before db is first touched, so the
 * component's lazy open has to migrate it.
 */
package com.brivarex.chat.store

import android.database.sqlite.SQLiteConstraintException
import com.brivarex.chat.App
import com.brivarex.chat.di.ChatComponent
import com.brivarex.chat.di.DatabaseModule
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.ConversationSettings
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.Relation
import com.brivarex.chat.entities.SimplePinMessage
import com.brivarex.chat.entities.Sticker
import com.brivarex.chat.entities.StickerPack
import com.brivarex.chat.entities.User2
import com.brivarex.chat.entities.meta.ImageMeta
import com.brivarex.chat.persistence.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import javax.inject.Provider

/** Room database "chat" as App's DI component builds it: each table written and read back, and the migrations. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {

    private val app = RuntimeEnvironment.getApplication() as App

    /**
     * Looks up the private field of ChatComponent by name, casts it to Provider<T> without a check
     * and calls get(). A wrong name throws NoSuchFieldException; a wrong T fails only where the
     * caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> provided(name: String): T = (ChatComponent::class.java.getDeclaredField(name)
        .apply { isAccessible = true }.get(app.diComponent) as Provider<T>).get()

    /**
     * Lazy, so the database opens on first use; the migration test relies on this because it must
     * change the file before this open happens.
     */
    private val db: AppDatabase by lazy { provided<AppDatabase>("databaseProvider") }

    /**
     * Every message goes on thread "t1". time becomes timeServer, the key the paging queries order
     * by, and the empty default ref means no referenced message.
     */
    private fun message(id: String, time: Long, sender: Long, ref: String = "") =
        Message(globalId = id, content = "text $id", type = 0, thread = "t1", senderId = sender, direction = 0,
            timeServer = time, referenceId = ref)

    @Test
    fun userConversationAndThreadAreStoredAndReadBack() {
        val me = User2(7, phone = "0912", firstName = "Sara", lastName = "K", token = "tok", isActive = true, isMine = true)
        db.conversationDao().insert(listOf(me, User2(8, firstName = "Omid")))
        // The session user comes from the store, as after a restart.
        assertEquals("tok", provided<CurrentUserHolder>("currentUserProvider").user!!.token)
        assertEquals("Omid", db.conversationDao().getUserById(8)!!.firstName)

        (1..5).forEach { db.threadMessageDao().insert(message("m$it", 100L + it, if (it % 2 == 0) 7 else 8, if (it == 5) "m1" else "")) }
        // At time 50 the image message is older than every text message, so it sorts first; its
        // meta goes through the stored form and back as an ImageMeta.
        db.threadMessageDao().insert(message("img", 50, 8).apply {
            type = 1; meta = ImageMeta("http://h/a.jpg", "http://h/a_t.jpg", "", 9, "2x2")
        })
        val pin = SimplePinMessage("m2", "t1", "text m2", 0, 7, 102)
        db.messageDao().insert(Conversation("t1", "single", 8, 7, "Omid", lastUpdate = 105, unreadCount = 2,
            lastMessageGlobalId = "m5", settings = ConversationSettings("1"), simplePinMsg = pin))

        val stored = db.messageDao().getConversation("t1")!!
        assertEquals("1", stored.settings!!.muted)
        assertEquals(pin, stored.simplePinMsg)
        // single() also asserts that the target query yields exactly one row, and the row's
        // message is the one named by lastMessageGlobalId.
        assertEquals("m5", db.messageDao().observeConversationTargets().blockingFirst().single().message!!.globalId)

        // Oldest first in full; pages newest first; keyset paging before a time.
        assertEquals(listOf("img", "m1", "m2", "m3", "m4", "m5"),
            db.threadMessageDao().getMessagesForThread("t1").blockingGet().map { it.globalId })
        // Offset 0 with size 2, newest first, gives m5 (105) and m4 (104); each pair's second is
        // the referenced message.
        val page1 = db.threadMessageDao().getMessagesForThreadPage("t1", 0, 2).blockingGet()
        assertEquals(listOf("m5", "m4"), page1.map { it.first!!.globalId })
        // m5 was given ref "m1", so its pair carries m1; m4 has an empty ref, so its second is
        // null.
        assertEquals("text m1", page1[0].second!!.content)
        assertNull(page1[1].second)
        // Offset 2 skips m5 and m4, which leaves m3 and m2.
        assertEquals(listOf("m3", "m2"), db.threadMessageDao().getMessagesForThreadPage("t1", 2, 2).blockingGet().map { it.first!!.globalId })
        // Keyset page before time 103 with limit 5: m3 at 103 is left out, so the rows are m2
        // (102), m1 (101) and img (50), newest first. Only three match, so the limit does not cut
        // anything.
        assertEquals(listOf("m2", "m1", "img"), db.threadMessageDao()
            .getMessagesForThreadAndTimeServerWithReferenced("t1", 103, 5).blockingGet().map { it.first!!.globalId })
        assertEquals("http://h/a_t.jpg", (db.threadMessageDao().findMessage("img")!!.meta as ImageMeta).remoteThumbUrl)
    }

    @Test
    fun updatesRelationsAndStickerPacksFollowTheirRules() {
        val dao = db.conversationDao()
        dao.insert(listOf(User2(1, firstName = "A"), User2(2, firstName = "B")))
        // A single insert with an existing id keeps the stored row rather than replacing it, as
        // the assertion below shows.
        dao.insert(User2(1, firstName = "changed"))   // IGNORE keeps the stored user
        assertEquals("A", dao.getUserById(1)!!.firstName)
        db.messageDao().insert(Conversation("t", "single", 2, 1, "B", lastUpdate = 1, unreadCount = 3))
        // Each of these updates changes one column of "t" in place; the block below reads all
        // three back from a fresh query.
        db.messageDao().updateSettings("t", ConversationSettings("0"))
        db.messageDao().updateSimplePinMessage("t", null)
        db.messageDao().clearUnread("t")
        db.messageDao().getConversation("t")!!.let {
            assertEquals("0", it.settings!!.muted); assertNull(it.simplePinMsg); assertEquals(0, it.unreadCount)
        }
        // Deleting user 2 must also remove conversation "t", which the null result checks.
        dao.delete(User2(2))   // the conversation whose target is gone goes with it
        assertNull(db.messageDao().getConversation("t"))

        dao.insert(User2(2, firstName = "B"))
        // A relation with server id 10 links user 1 to contact 2; both countRelations and
        // getContacts(1) must see it.
        db.receiptDao().insert(Relation(10, 1, 2, 1, "c", "u"))
        assertEquals(1, db.receiptDao().countRelations(1, 2))
        assertEquals(listOf("B"), dao.getContacts(1).blockingGet()!!.map { it.firstName })
        // A second relation for the same user and contact pair, with a different id, throws
        // SQLiteConstraintException, so the pair is unique. runCatching turns the throw into a
        // value the assertion can test.
        assertTrue(runCatching { db.receiptDao().insert(Relation(11, 1, 2, 1, "c", "u")) }.exceptionOrNull() is SQLiteConstraintException)
        db.receiptDao().deleteRelation(1, 2)
        assertTrue(db.receiptDao().getRelationsForUser(1).isEmpty())
        // Relations made on the device, without ids from the server, each get their own.
        db.receiptDao().insertAll(listOf(Relation(userId = 1, contactId = 2), Relation(userId = 2, contactId = 1)))
        assertEquals(2, db.receiptDao().getRelationsForUser(1).size + db.receiptDao().getRelationsForUser(2).size)

        val stickers = db.mediaDao()
        // The list of photo names is stored in one column and read back as the same list, in
        // order.
        stickers.insertStickerPack(StickerPack(3, "Cats", "d", "i", true, listOf("p1", "p2")))
        stickers.insertStickers(listOf(Sticker(30, 3, "s30"), Sticker(31, 3, "s31")))
        val pack = stickers.getAllStickerPacks().blockingGet().single()
        assertEquals(listOf("p1", "p2"), pack.photos)
        assertTrue(pack.isMine)
        assertEquals(listOf("s30", "s31"), stickers.getStickers(3).blockingGet().map { it.icon })
        // Deleting the pack by id leaves getStickers(3) empty, so the pack's stickers go with it.
        stickers.deleteStickerPack(3)
        assertTrue(stickers.getStickers(3).blockingGet().isEmpty())
    }

    @Test
    fun versionOneDatabaseIsMigratedToThree() {
        // A version-3 file cut back to version 1: without the columns the two migrations add.
        DatabaseModule(app).getDatabase().run {
            openHelper.writableDatabase.run {
                // Every column is given explicitly, so the insert does not depend on column
                // defaults; user 1 is the owner_id of the conversation row added below.
                execSQL("INSERT INTO User (id, phone, photo, email, active, userLevel, firstName, lastName, birthday, bio, username, gender, refLink, privacy_mode, isFirst, isActive, isMine, isBlocked, profileType) VALUES (1, '', '', '', 1, 0, 'A', '', 0, '', '', 0, '', 0, 0, 1, 1, 0, 0)")
                // Dropping the three columns the migrations add makes the schema look like version
                // 1 again.
                execSQL("ALTER TABLE Conversation DROP COLUMN draft_message")
                execSQL("ALTER TABLE Conversation DROP COLUMN is_public")
                execSQL("ALTER TABLE Message DROP COLUMN objects")
                execSQL("INSERT INTO Conversation (isMute, thread, type, owner_id, target_name, target_photo, last_update, unread_count, access_level, is_favorite, username, description) VALUES (0, 'old', 'group', 1, 'Old', '', 1, 0, 'owner', 0, '', '')")
                // Setting user_version to 1 is what makes Room treat the file as version 1 on its
                // next open, so the migrations up to 3 run.
                execSQL("PRAGMA user_version = 1")
            }
            // The handle is closed so the component's database opens the file afresh, instead of
            // this already-open copy.
            close()
        }
        // This first use of db opens the file and runs the migrations. The old row must survive,
        // and the added columns must read as an empty draft and isPublic false.
        val migrated = db.messageDao().getConversation("old")!!
        assertEquals("Old", migrated.targetName)
        assertEquals("", migrated.draftMessage)
        assertFalse(migrated.isPublic)
        db.threadMessageDao().insert(Message(globalId = "new", thread = "old", senderId = 1))
        // After migration the objects column exists again and reads null when an insert doesn't
        // set it.
        assertNull(db.threadMessageDao().findMessage("new")!!.objects)
        // The open database reports version 3, so both migrations ran.
        assertEquals(3, db.openHelper.readableDatabase.version)
    }
}
