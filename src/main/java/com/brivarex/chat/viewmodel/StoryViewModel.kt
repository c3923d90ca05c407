/*
 * Keeps the story list shared by several screens and turns UI actions into navigation requests on
 * the injected processor or into ChatApi calls. Each load or search appends the page it receives
 * to stories. Positions passed to the open, trim and like methods therefore index into everything
 * loaded so far. storyVideo is a separate current story used by startStory, startCurrentStoryTrim
 * and uploadStory. create must inject the dependencies before any method runs.
 */
package com.brivarex.chat.viewmodel

import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.ProgressRequestBody
import com.brivarex.chat.helpers.display.KeyboardHelper
import com.google.gson.JsonObject
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.processors.PublishProcessor
import io.reactivex.Flowable
import java.io.File
import javax.inject.Inject
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class StoryViewModel : ViewModel(), DIComponent.Factory {
    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    @Inject
    lateinit var userSession: CurrentUserHolder

    @Inject
    lateinit var navEvents: PublishProcessor<NavigationRequest>

    @Inject
    lateinit var chatApi: ChatApi

    /**
     * Only set and read from outside this class.
     */
    var savedState: Parcelable? = null

    var storyVideo: VideoStoryEntity = VideoStoryEntity()

    /**
     * Grows with every successful load or search and is never cleared here, so pages from
     * different sources end up in one list.
     */
    val stories:MutableList<VideoStoryEntity> = arrayListOf()

    fun navigateBack(activity:FragmentActivity){
        KeyboardHelper().hideKeyboard(activity)
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.GO_BACK))
    }
    /**
     * position must lie within stories, or the list access throws before anything is emitted.
     */
    fun startStoryTrim(position:Int){
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.START_STORY_TRIM_FILE,stories[position]))
    }
    fun startCurrentStoryTrim(){
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.START_STORY_TRIM_FILE,storyVideo))
    }



    fun startStory(){
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.START_STORY,storyVideo))
    }

    /**
     * The add runs in doOnSuccess, so only once the returned Single is subscribed and succeeds. A
     * response without data fails the Single, because RxJava 2 does not let map yield null.
     */
    fun loadStoryVideoList(lastId:Int):Single<List<VideoStoryEntity>?>{
        return chatApi.getStoryVideoList(lastId).map(StoryListMapper).doOnSuccess(Consumer { stories.addAll(it!!) })
    }

    fun loadVideosByHashTag(lastId: Int,hashTagName: String):Single<List<VideoStoryEntity>?>{
        return chatApi.getVideoByHashTagName(lastId,hashTagName).map(HashTagStoriesMapper).doOnSuccess(Consumer { stories.addAll(it!!) })
    }

    fun loadUserStories(lastId:Int):Single<List<VideoStoryEntity>?>{
        return chatApi.getUsersVideoStoryList(lastId).map(UserStoriesMapper).doOnSuccess(Consumer { stories.addAll(it!!) })
    }
   /**
    * storyVideo.audio must be set first, or the !! throws while the parts are built. The progress
    * callbacks are empty, so nothing is reported during the upload.
    */
   fun uploadStory(mVideoStory:File): Flowable<JsonObject?> {
       val videoBody = ProgressRequestBody(mVideoStory, object : ProgressRequestBody.ProgressListener{
           override fun onProgress(progress: Int) {

           }

           override fun onComplete() {

           }

           override fun onError(e: Exception) {

           }
       })
       // The video goes in the "file_path" part under its file name. The text parts carry the
       // audio artist and track ids, a fixed type, the audio name and the current story id.
       val videoFileToUpload = MultipartBody.Part.createFormData("file_path", mVideoStory.name,videoBody)
       val partMap = HashMap<String, RequestBody?>()
       val artisId = RequestBody.create("text/plain".toMediaTypeOrNull(),storyVideo.audio!!.artistId.toString())
       partMap["artist_id"]=artisId
       val audioTrack = RequestBody.create("text/plain".toMediaTypeOrNull(),storyVideo.audio!!.id.toString())
       partMap["audio_track_id"]=audioTrack
       val type = RequestBody.create("text/plain".toMediaTypeOrNull(),"dubsmash")
       partMap["type"]=type
       val name = RequestBody.create("text/plain".toMediaTypeOrNull(),storyVideo.audio!!.name)
       partMap["name"]=name
       val videoTrack = RequestBody.create("text/plain".toMediaTypeOrNull(),storyVideo.id.toString())
       partMap["video_track_id"]=videoTrack

       return chatApi.uploadStory(videoFileToUpload, partMap).map(UploadResultMapper)
   }
    fun openMain(){
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_MAIN))
    }

    fun searchStories(query:String,lastId:Int):Single<List<VideoStoryEntity>?>{
        return chatApi.searchVideoStory(query,lastId).map(SearchStoriesMapper).doOnSuccess(Consumer { stories.addAll(it!!) })
    }

    fun openProfile(position: Int) {
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_PROFILE,stories[position].user))
    }
    fun toggleStoryLike(position: Int):Single<JsonObject?>{
        // Sends "unlike" when the story is currently liked and "like" otherwise. After success the
        // flag flips and the count follows, so a liked story with 5 likes becomes unliked with 4.
        return chatApi.changeStoryLike(stories[position].id,if (stories[position].isLike) "unlike" else "like")
            .map(StoryLikeMapper).doOnSuccess(Consumer {
                stories[position].apply {
                    isLike=!isLike
                    like=if (isLike) like.plus(1) else like.minus(1)
                }
            })
    }
    fun openStoryList(position: Int) {
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_VIDEO_STORY_LIST,stories[position]))
    }
    fun openStoryChallengeList(position: Int) {
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_STORY_CHALLENGE_LIST,stories[position]))
    }
    fun openPaymentDialog() {
        navEvents.onNext(NavigationRequest(NavigationRequest.NavEvent.OPEN_PAYMENT_DIALOG))
    }

}
