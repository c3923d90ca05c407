/*
 * ViewModel for a conversation info screen. Its dependencies are injected through create.
 * loadConversation must then read a conversation from the local store before
 * saveConversationSettings or deleteChannel act on it. Member, admin and story calls go to ChatApi
 * and come back as unsubscribed Rx types that the caller runs. The open and go methods push
 * NavigationRequest values onto the shared navEvents processor. Stories fetched by
 * getMyVideoStories build up in videoStories, which openVideoPlayer indexes by position.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.helpers.ioMainFlowable
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import com.brivarex.chat.App
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.GroupChannelMember
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.User2
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.NavigationRequest.NavEvent
import com.brivarex.chat.helpers.events.ChatEvent
import com.brivarex.chat.helpers.events.UnreadCountEvent
import com.brivarex.chat.persistence.MessageDao
import com.brivarex.chat.persistence.ThreadMessageDao
import com.brivarex.chat.player.VoicePlayer
import com.brivarex.chat.services.DownloadService
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import javax.inject.Inject
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

class ConversationInfoViewModel : ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var chatApi: ChatApi
    @Inject
    lateinit var messageDao: ThreadMessageDao
    @Inject
    lateinit var conversationDao: MessageDao
    @Inject
    lateinit var socketServiceEvents: io.reactivex.processors.PublishProcessor<ChatEvent>
    @Inject
    lateinit var voicePlayer: VoicePlayer
    /**
     * Set only by loadConversation. saveConversationSettings and deleteChannel read it, so calling
     * either one first throws UninitializedPropertyAccessException.
     */
    lateinit var conversation: Conversation
    @Inject
    lateinit var navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>

    @Inject
    lateinit var participant: CurrentUserHolder

    /**
     * Holds the server subscription started inside saveConversationSettings, so that onCleared can
     * dispose it.
     */
    private var disposable: Disposable? = null

    private val disposables = CompositeDisposable()

    private val mediaList = ArrayList<Message>()
    var videoStories = mutableListOf<VideoStoryEntity>()

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    fun getGroupMembers(thread: String): Single<GroupChannelMember> {
        return chatApi.getGroupMember(thread).map(EntityUnwrapper)
    }

    fun getChannelMembers(thread: String): Single<GroupChannelMember> {
        return chatApi.getChannelMember(thread).map(EntityUnwrapper)
    }

    /**
     * firstOrError takes one snapshot of the DAO stream, so later changes are not reported. It
     * errors if the stream completes without emitting.
     */
    fun getMessage(thread: String, mediaFilter: Int): Single<List<Message>> {
        return messageDao.observeByThreadAndType(thread, mediaFilter).firstOrError()
    }

    fun loadConversation(thread: String): Conversation {
        // The !! throws NullPointerException when no conversation is stored for the thread.
        conversation = conversationDao.getConversationByThread(thread)!!
        return conversation
    }

    @SuppressLint("CheckResult")
    fun saveConversationSettings(): Single<Boolean> {

        // Wraps the server call so that the caller receives the new enabled state, or the
        // request's error.
        return Single.create<Boolean> { emitter ->

            conversation.toggleEnabled()

            // The flag is flipped before serialization, so the body already carries the new value.
            // For example, an enabled conversation becomes disabled and false is sent.
            val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(), App.config.jsonConverter().toJson(conversation.settings))

            disposable = chatApi.updateConversationSettings(conversation.thread, requestBody)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe({

                        // The local row is written only after the server accepts the change.
                        conversationDao.update(conversation)

                        // Emits the state the server just accepted.
                        emitter.onSuccess(conversation.isEnabled)

                    }, { error: Throwable ->

                        timber.log.Timber.e(error)

                        // Flipping again restores the value from before the call, so the in-memory
                        // conversation matches the server after a failure.
                        conversation.toggleEnabled()

                        emitter.onError(error)
                    })
        }
    }

    @SuppressLint("CheckResult")
    fun removeGroupMember(thread: String, member: Long): Completable {
        return chatApi.deleteMemberFromGroup(thread, member)
    }

    @SuppressLint("CheckResult")
    fun changeGroupAdmin(thread: String, member: Long, type: String): Completable {
        return chatApi.addOrRemoveAdminToGroup(thread, member, type)
    }

    @SuppressLint("CheckResult")
    fun changeChannelAdmin(thread: String, member: Long, type: String): Completable {
        return chatApi.addOrRemoveAdminToChannel(thread, member, type)
    }

    @SuppressLint("CheckResult")
    fun removeChannelMember(thread: String, member: Long): Completable {
        return chatApi.deleteMemberFromChannel(thread, member)
    }

    @SuppressLint("CheckResult")
    fun deleteChannel(): Completable {

        val thread = conversation.thread

        // Both the call and the doOnComplete deletes run on the io scheduler, off the main thread.
        // Nothing happens until the caller subscribes.
        return chatApi.deleteChannel(thread)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnComplete {

                    // drop the local copy of the channel once the server has deleted it
                    messageDao.deleteByThread(thread)
                    conversationDao.deleteByThread(thread)

                }
    }

    fun emitThreadEvent(thread: String) {
        // Publishes an UnreadCountEvent for this thread on the shared event processor.
        socketServiceEvents.onNext(UnreadCountEvent(thread))
    }

    fun downloadMedia(context: Context?, msg: Message) {
        // A null context skips starting the service without any error. The message travels as an
        // extra under the key "download_intent_message".
        context?.startService(Intent(context, DownloadService::class.java).putExtra("download_intent_message", msg))
    }

    fun openMedia(media: java.util.ArrayList<Message>) {
        // Always passes 0 as the last argument with the media list.
        navEvents.onNext(NavigationRequest(NavEvent.OPEN_MEDIA, media, 0))
    }

    fun openAddMember(type: String, groupMembers: GroupChannelMember, thread: String) {
        navEvents.onNext(NavigationRequest(NavEvent.OPEN_GROUP_CHANNEL_ADD_MEMBER, type, groupMembers, thread))
    }

    fun openProfile(user: User2) {
        navEvents.onNext(NavigationRequest(NavEvent.OPEN_PROFILE, user))
    }

    fun startGroup(thread: String, targetType: String) {
        navEvents.onNext(NavigationRequest(NavEvent.START_GROUP, targetType, thread))
    }

    fun openEditChannelInfo(thread: String) {
        navEvents.onNext(NavigationRequest(NavEvent.OPEN_EDIT_CHANNEL_INFO, thread))
    }

    fun goBack() {
        navEvents.onNext(NavigationRequest(NavEvent.GO_BACK))
    }

    /**
     * owner goes to the API and also decides, in the doOnSuccess below, whether videoStories is
     * reset first.
     */
    fun getMyVideoStories(owner: Int): Single<List<VideoStoryEntity>> {
        return chatApi.getMyVideoStoryList(owner)
                .map { it.data!! }
                .doOnSuccess(Consumer<List<VideoStoryEntity>> {
                    // Throws if the response has no data. The stories are appended, and
                    // openVideoPlayer indexes into this list.
                    // Page 0 starts the list again, so fetching it anew does not repeat stories.
                    if (owner == 0) videoStories.clear()
                    videoStories.addAll(it)
                })
    }

    override fun onCleared() {
        // disposables is cleared here. The settings subscription is disposed separately, because
        // it lives in its own field.
        disposables.clear()
        disposable?.dispose()
    }

    fun openVideoPlayer(position: Int) {
        // position must lie inside videoStories or this throws IndexOutOfBoundsException. For
        // example, after one fetch of three stories only positions 0 to 2 are valid.
        navEvents.onNext(NavigationRequest(NavEvent.OPEN_VIDEO_PLAYER, videoStories[position].filePath))
    }

}
