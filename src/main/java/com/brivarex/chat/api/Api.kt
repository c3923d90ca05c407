/*
 * Declares the Retrofit endpoints for OTP sign-in, profile, settings, contacts, blocking, wallet
 * and sticker calls. Each method only builds an HTTP request and wraps the reply in an RxJava
 * type. Nothing is sent until the returned Flowable, Single or Completable is subscribed, and each
 * subscription issues a fresh request. Paths that start with a slash resolve against the host of
 * the configured base URL. The one absolute URL goes to its own host and port instead. The OTP
 * methods come in pairs: a request call whose untyped JSON reply is left to the caller, then a
 * verify call that takes the same mobile or email plus the code.
 */
package com.brivarex.chat.api

import com.brivarex.chat.entities.DataWrapper
import com.brivarex.chat.entities.ProductEntity
import com.brivarex.chat.entities.Sticker
import com.brivarex.chat.entities.StickerPack
import com.brivarex.chat.entities.User2
import com.google.gson.JsonArray
import com.google.gson.JsonElement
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

interface Api {
    /**
     * The fields are sent form-encoded, so Retrofit escapes the number and country itself. The
     * reply stays a raw JsonElement, and the caller reads whatever shape it has.
     */
    @FormUrlEncoded
    @POST("/api/v1/auth/otp/sms")
    fun requestSmsCode(
        @Field("mobile") phoneNumber: String,
        @Field("country") country: String
    ): Flowable<JsonElement>

    /**
     * This is the second half of the SMS or call exchange. The mobile field carries a number given
     * to requestSmsCode or requestCallCode, together with the code the user entered.
     */
    @FormUrlEncoded
    @POST("/api/v1/auth/otp/verify")
    fun verifySmsCode(
        @Field("mobile") phoneNumber: String,
        @Field("code") code: String
    ): Flowable<DataWrapper<User2>>

    @FormUrlEncoded
    @POST("/api/v1/auth/otp/email")
    fun requestEmailCode(
        @Field("email") emailAddress: String
    ): Flowable<JsonElement>

    @FormUrlEncoded
    @POST("/api/v1/auth/otp/emailVerify")
    fun verifyEmailCode(
        @Field("email") emailAddress: String,
        @Field("code") code: String
    ): Flowable<DataWrapper<User2>>

    @GET("/api/v1/user")
    fun getUser(): Single<DataWrapper<User2>>

    @FormUrlEncoded
    @POST("/api/v1/user/usernameCheck")
    fun usernameCheck(@Field("username") username: String): Flowable<JsonObject>

    /**
     * This mirrors requestSmsCode but posts under the user path instead of the auth path. Its
     * result is verified with verifySmsCodeForUpdate, not verifySmsCode.
     */
    @FormUrlEncoded
    @POST("/api/v1/user/phoneChange/sms")
    fun requestSmsCodeForUpdate(
        @Field("mobile") phoneNumber: String,
        @Field("country") country: String
    ): Flowable<JsonElement>

    @FormUrlEncoded
    @POST("/api/v1/auth/otp/call")
    fun requestCallCode(
        @Field("mobile") phoneNumber: String,
        @Field("country") country: String
    ): Flowable<JsonElement>

    @FormUrlEncoded
    @POST("/api/v1/user/phoneChange/verify")
    fun verifySmsCodeForUpdate(
        @Field("mobile") phoneNumber: String,
        @Field("code") code: String
    ): Flowable<DataWrapper<User2>>

    /**
     * Retrofit leaves out a null file part, so a text-only profile update is possible. Each map
     * entry becomes its own part named by its key, so the keys must match the field names the
     * server reads.
     */
    @Multipart
    @POST("/api/v1/user/update")
    fun updateUserData(
        @Part file: MultipartBody.Part?,
        @PartMap fields: HashMap<String, RequestBody>
    ): Flowable<DataWrapper<User2>>

    @Multipart
    @POST("/api/v1/media")
    fun uploadMedia(
        @Part file: MultipartBody.Part?
    ): Flowable<DataWrapper<JsonObject>>

    /**
     * This returns a Single, not a Flowable like the other sign-in calls: it emits one wrapped
     * user or an error, then ends.
     */
    @FormUrlEncoded
    @POST("/api/v1/google-user")
    fun verifyGoogleToken(@Field("code") code: String): Single<DataWrapper<User2>>

    /**
     * The RequestBody is sent unchanged, content type included. The Completable ignores any
     * response body: it completes on a 2xx status and errors with an HttpException on any other
     * status.
     */
    @POST("/api/v1/user/setting")
    fun updateUserSettings(@Body body: RequestBody): Completable

    @GET("/api/v1/user/setting")
    fun getUserSettings(): Single<DataWrapper<JsonObject>>

    @GET("/api/v1/user/refLink/{refLink}")
    fun getUserByRefLink(@Path("refLink") refLink: String): Single<DataWrapper<User2>>

    @GET("/api/v1/celebrities")
    fun getCelebrities(): Single<DataWrapper<JsonArray>>

    @FormUrlEncoded
    @POST("/api/v1/user/block")
    fun blockUser(@Field("users_block_id") otherUserID: String): Completable

    /**
     * The Long ID is turned into its decimal text and path-encoded before it is put into the URL.
     */
    @GET("/api/v1/user/allPhoto/{userID}")
    fun getUserPhotos(@Path("userID") userID: Long): Single<DataWrapper<List<JsonObject>>>

    @GET("/api/v1/users/suggestions")
    fun friendSuggestions(): Single<DataWrapper<List<User2>>>

    @POST("/api/v1/contact")
    fun syncContact(@Body body: RequestBody): Flowable<DataWrapper<JsonObject>>

    /**
     * The ID is sent as a form field string here, while removeFromMyContacts takes a Long in the
     * path.
     */
    @FormUrlEncoded
    @POST("/api/v1/contact/add")
    fun addToMyContacts(@Field("contacts_id") otherUserID: String): Completable

    @DELETE("/api/v1/contact/{contactID}")
    fun removeFromMyContacts(@Path("contactID") contactID: Long): Completable

    @GET("/api/v1/wallet")
    fun getWallets(): Single<DataWrapper<ProductEntity>>

    @GET("/api/v1/sticker/pack")
    fun getAllStickerPacks(): Single<DataWrapper<List<StickerPack>>>

    @FormUrlEncoded
    @POST("/api/v1/user/sticker")
    fun addPackToMyPack(@Field("sticker_pack_id") packId: Int): Single<DataWrapper<StickerPack>>

    @DELETE("/api/v1/user/sticker/{packId}")
    fun deleteFromMyPacks(@Path("packId") packId: Int): Completable

    @GET("/api/v1/user/sticker")
    fun getUserStickerPacks(): Single<DataWrapper<List<StickerPack>>>

    @GET("/api/v1/sticker/{packId}")
    fun getStickerPackStickers(@Path("packId") packId: Int): Single<DataWrapper<List<Sticker>>>

    @GET("/api/v1/sticker/{packId}/info")
    fun getStickerPackStickersWithInfo(@Path("packId") packId: Int): Single<DataWrapper<StickerPack>>

    @FormUrlEncoded
    @POST("/api/v1/user/unBlock")
    fun unBlockUser(@Field("users_block_id") otherUserID: String): Completable

    @GET("/api/v1/user/block/data")
    fun getBlockedUsers(): Single<DataWrapper<List<User2>>>

    /**
     * The IDs come back as Int values, while blockUser and unBlockUser send the ID as a String
     * field.
     */
    @GET("/api/v1/user/block/usersId")
    fun getBlockedUserIDs(): Single<DataWrapper<List<Int>>>

    /**
     * Because the URL is absolute, Retrofit ignores the base URL for this call, including its host
     * and port.
     */
    @POST("https://socket.chat.example:8002/message")
    fun sendSocketMessage(@Body body: RequestBody):Flowable<String>
}
