/*
 * Declares Retrofit endpoints for group and channel management, conversation listing and search,
 * stories with their video and audio tracks, and paid features, all with RxJava return types.
 * Groups and channels mirror each other. The same operations exist under the group and
 * groupSubscriptions paths and under the channel and channelSubscriptions paths, keyed by a thread
 * string placed in the URL. Create and update calls are multipart, with an optional image part
 * plus a map of text parts. Membership and admin changes are form posts returning Completable, so
 * only the HTTP status reaches the caller. Three calls leave the slash-rooted path pattern: two
 * absolute URLs and one relative path.
 */
package com.brivarex.chat.api

import com.brivarex.chat.entities.Channel
import com.brivarex.chat.entities.ChatSnapshot
import com.brivarex.chat.entities.Conversation
import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.GroupChannelMember
import com.brivarex.chat.entities.LinkPreview
import com.brivarex.chat.entities.Message
import com.brivarex.chat.entities.AudioEntity
import com.brivarex.chat.entities.BestUsers
import com.brivarex.chat.entities.Task
import com.brivarex.chat.entities.User2
import com.brivarex.chat.entities.VideoStoryEntity
import com.brivarex.chat.entities.geo.GeoFinder
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.Flowable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatApi {
    /**
     * Retrofit leaves out a null file part, and each map key names a text part. Retrofit rejects a
     * part map entry whose value is null. Callers must therefore leave absent fields out of the
     * map rather than store null, even though the type allows it.
     */
    @Multipart
    @POST("/api/v1/group")
    fun createGroup(@Part file: MultipartBody.Part?, @PartMap fields: HashMap<String, RequestBody?>): Single<DataWrapper<Conversation>>

    @Multipart
    @POST("/api/v1/channel")
    fun createChannel(@Part file: MultipartBody.Part?, @PartMap fields: HashMap<String, RequestBody?>): Single<DataWrapper<Conversation>>

    @GET("/api/v1/conversation")
    fun getConversations(): Single<DataWrapper<List<Conversation>>>

    @GET("/api/v1/group/{thread}")
    fun getGroupByThread(@Path("thread") threadID: String): Single<DataWrapper<Conversation>>

    @GET("/api/v1/channel/{thread}")
    fun getChannelByThread(@Path("thread") threadID: String): Single<DataWrapper<Conversation>>

    /**
     * membersID is sent as a single form field, so any joining of several IDs has to happen before
     * this call. The type value is passed through unchanged.
     */
    @FormUrlEncoded
    @POST("/api/v1/groupSubscriptions/{thread}")
    fun addMemberToGroup(@Path("thread") threadID: String, @Field("members_id") membersID: String, @Field("type") type: String): Completable

    @FormUrlEncoded
    @POST("/api/v1/channelSubscriptions/{thread}")
    fun addMemberToChannel(@Path("thread") threadID: String, @Field("members_id") membersID: String, @Field("type") type: String): Completable

    @GET("/api/v1/groupSubscriptions/{thread}")
    fun getGroupMember(@Path("thread") threadID: String): Single<DataWrapper<GroupChannelMember>>

    @GET("/api/v1/channelSubscriptions/{thread}")
    fun getChannelMember(@Path("thread") threadID: String): Single<DataWrapper<GroupChannelMember>>

    /**
     * Adding and removing an admin share one path, so the type field alone decides the change.
     * memberID is sent as its decimal text.
     */
    @FormUrlEncoded
    @POST("/api/v1/groupSubscriptions/{thread}/promote")
    fun addOrRemoveAdminToGroup(@Path("thread") threadID: String, @Field("member_id") memberID: Long, @Field("type") type: String): Completable

    @FormUrlEncoded
    @POST("/api/v1/channelSubscriptions/{thread}/promote")
    fun addOrRemoveAdminToChannel(@Path("thread") threadID: String, @Field("member_id") memberID: Long, @Field("type") type: String): Completable

    /**
     * This form post removes one member by Long ID. It needs no type field, unlike the promote
     * call.
     */
    @FormUrlEncoded
    @POST("/api/v1/groupSubscriptions/{thread}/kicked")
    fun deleteMemberFromGroup(@Path("thread") threadID: String, @Field("member_id") memberID: Long): Completable

    @FormUrlEncoded
    @POST("/api/v1/channelSubscriptions/{thread}/kicked")
    fun deleteMemberFromChannel(@Path("thread") threadID: String, @Field("member_id") memberID: Long): Completable

    @DELETE("/api/v1/group/{thread}")
    fun deleteGroup(@Path("thread") threadID: String): Completable

    @DELETE("/api/v1/channel/{thread}")
    fun deleteChannel(@Path("thread") threadID: String): Completable

    /**
     * No thread is placed in the path here. The target must therefore be named inside the part
     * map, unlike in the other group calls.
     */
    @Multipart
    @POST("/api/v1/group/update")
    fun updateGroup(@Part file: MultipartBody.Part?, @PartMap fields: HashMap<String, RequestBody?>): Single<DataWrapper<Conversation>>

    @Multipart
    @POST("/api/v1/channel/update")
    fun updateChannel(@Part file: MultipartBody.Part?, @PartMap fields: HashMap<String, RequestBody?>): Single<DataWrapper<Conversation>>

    /**
     * The search text is URL-encoded into the query string, and the thread ID picks which group's
     * members are searched.
     */
    @GET("/api/v1/groupSubscriptions/{thread}/search")
    fun getGroupUsersByUserNameORName(@Path("thread") threadID: String, @Query("search") search: String): Single<DataWrapper<GroupChannelMember>>

    /**
     * This one query returns every section in a single snapshot. The three calls below each return
     * one section as its own list.
     */
    @GET("/api/v1/searchAllSections")
    fun searchAllSections(@Query("search") search: String): Single<DataWrapper<ChatSnapshot>>

    @GET("/api/v1/searchGroupChannel")
    fun searchGroupChannelSections(@Query("search") search: String): Single<DataWrapper<List<ChatSnapshot.Chat>>>

    @GET("/api/v1/searchUsers")
    fun searchUserSections(@Query("search") search: String): Single<DataWrapper<List<ChatSnapshot.Chat>>>

    @GET("/api/v1/searchMessages")
    fun searchMessagesSections(@Query("search") search: String): Single<DataWrapper<List<Message>>>

    @DELETE("/api/v1/conversation/{thread}")
    fun deleteConversation(@Path("thread") threadID: String):Completable

    /**
     * The absolute URL with its own port sends this request past the base URL entirely. The raw
     * body is posted unchanged.
     */
    @POST("https://socket.chat.example:8002/geofinder")
    fun geoFinder(@Body body: RequestBody):Single<DataWrapper<List<GeoFinder>>>

    @POST("/api/v1/conversation/setting/{thread}")
    fun updateConversationSettings(@Path("thread") threadID: String,@Body body: RequestBody):Completable

    /**
     * This also goes to another host. It is the only call here whose reply is a bare LinkPreview,
     * not wrapped in DataWrapper.
     */
    @FormUrlEncoded
    @POST("https://scraper.chat.example")
    fun getLinkPreview(@Field("url") url: String): Single<LinkPreview>

    /**
     * Only the status reaches the caller, so success or an HttpException is the whole answer to
     * the check.
     */
    @FormUrlEncoded
    @POST("/api/v1/channel/username")
    fun checkLink(@Field("username") username: String): Completable

    @POST("/api/v1/groupSubscriptions/{thread}/leave")
    fun leaveGroup(@Path("thread") threadID: String):Completable

    @POST("/api/v1/channelSubscriptions/{thread}/leave")
    fun leaveFromChannel(@Path("thread") threadID: String):Completable

    /**
     * Joining a group sends no body. Joining a channel below sends a form field.
     */
    @POST("/api/v1/groupSubscriptions/{thread}/joined")
    fun joinToGroup(@Path("thread") threadID: String):Single<DataWrapper<JsonObject>>

    /**
     * When a Kotlin caller leaves out the payment method, the default 0 is used. The field is
     * therefore always present in the request.
     */
    @FormUrlEncoded
    @POST("/api/v1/channelSubscriptions/{thread}/joined")
    fun joinToChannel(@Path("thread") threadID: String,@Field("channel_payment_method_id") channel_payment_method_id:Int = 0):Single<DataWrapper<JsonObject>>

    /**
     * This posts with no fields, unlike the test variant below, which carries the mobile number.
     */
    @POST("/api/v1/vas/auth/otp/sms")
    fun vasOtpSms(): Single<JsonObject>

    /**
     * This path has no leading slash, so it resolves against the full base URL path rather than
     * the host root.
     */
    @FormUrlEncoded
    @POST("vas/auth/otp/sms/before/login")
    fun vasOtpSmsTest(@Field ("mobile") phoneNumber: String): Single<JsonObject>


    @FormUrlEncoded
    @POST("/api/v1/vas/auth/otp/verify")
    fun vasOtpVerify(@Field("mobile") phoneNumber: String, @Field("code") code: String): Single<DataWrapper<User2>>

    /**
     * Each list call takes the page number as a query parameter, and the server slices its results
     * by it.
     */
    @GET("/api/v1/recording")
    fun getMyVideoStoryList(@Query("page") page:Int): Single<DataWrapper<List<VideoStoryEntity>>>
    @GET("/api/v1/recording/all")
    fun getUsersVideoStoryList(@Query("page") page:Int): Single<DataWrapper<List<VideoStoryEntity>>>

    /**
     * This returns a Flowable, unlike the Single used by the other story calls. A null file part
     * is left out of the request.
     */
    @Multipart
    @POST("/api/v1/recording")
    fun uploadStory(@Part file: MultipartBody.Part?, @PartMap fields: HashMap<String, RequestBody?>): Flowable<DataWrapper<JsonObject>>

    @GET("/api/v1/videoTrack/getAll")
    fun getStoryVideoList(@Query("page") page:Int): Single<DataWrapper<List<VideoStoryEntity>>>

    /**
     * The search text and the page go out as two query parameters, so one search can be read page
     * by page.
     */
    @GET("/api/v1/videoTrack/search")
    fun searchVideoStory(@Query("search") search: String,@Query("page") page:Int): Single<DataWrapper<List<VideoStoryEntity>>>

    @GET("/api/v1/audioTrack/search")
    fun searchAudioStory(@Query("search") search: String,@Query("page") page:Int): Single<DataWrapper<List<AudioEntity>>>

    @GET("/api/v1/audioTrack/getAll")
    fun getStoryMusicList(@Query("page") page:Int): Single<DataWrapper<List<AudioEntity>>>

    /**
     * The story is chosen by its Int ID, and the reaction string is passed through as given.
     */
    @FormUrlEncoded
    @POST("/api/v1/recording/reaction")
    fun changeStoryLike(@Field("recording_id") recording_id:Int,@Field("reaction") reaction:String): Single<DataWrapper<JsonObject>>

    /**
     * Both query values are sent together. Their order in the method does not change the request
     * meaning.
     */
    @GET("/api/v1/recording/getByName")
    fun getVideoByHashTagName(@Query("page") page:Int,@Query("hashTagName") hashTagName:String): Single<DataWrapper<List<VideoStoryEntity>>>

    @GET("/api/v1/channel/index/vas")
    fun getCelebChannels(): Single<DataWrapper<List<Channel>>>

    @POST("/api/v1/user/payment/superuser")
    fun getPaymentUrl(): Single<DataWrapper<JsonObject>>

    /**
     * The payment ID and token are posted as form fields. The reply is the updated user.
     */
    @FormUrlEncoded
    @POST("/api/v1/user/payment/superuser/verify")
    fun verifyMarketInvoice(@Field("payment_id") paymentID:String,@Field("payment_token") paymentToken:String): Single<DataWrapper<User2>>

    /**
     * This list is paged like the story lists, but it returns one BestUsers object instead of a
     * list.
     */
    @GET("/api/v1/user/best/point")
    fun getMakeMoneyTheBestList(@Query("page") page:Int): Single<DataWrapper<BestUsers>>

    @GET("/api/v1/task")
    fun getMakeMoneyTaskByCategory(): Single<DataWrapper<Task>>

}
