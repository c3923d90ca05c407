/*
 * A playable audio item carrying its file path, display metadata and playback and download flags.
 * It is passed between components as a Parcelable. loadMetadata fills title, artist and art from a
 * local file. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them.
 */
package com.brivarex.chat.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Parcel
import android.os.Parcelable

import java.io.File

/**
 * Only filePath is required. As a data class, equality and copy cover all eleven properties.
 */
data class AudioTrack(
    var filePath:String,
    var title:String?=null,
    var art: Bitmap?=null,
    var artist:String?=null,
    var initialized:Boolean = false,
    var isPlaying:Boolean= false,
    var isLocal:Boolean= false,
    var remoteUrl:String?= null,
    var messageID:String?= null,
    var isDownloading:Boolean= false,
    var downloadProgress:Int= 0

): Parcelable {
    /**
     * Booleans return from ints, where 1 means true. A null filePath in the parcel makes !! throw.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString(),
        source.readParcelable<Bitmap>(Bitmap::class.java.classLoader),
        source.readString(),
        1 == source.readInt(),
        1 == source.readInt(),
        1 == source.readInt(),
        source.readString(),
        source.readString(),
        1 == source.readInt(),
        source.readInt()
    )

    /**
     * Does nothing when the file is missing, leaving isLocal and initialized unchanged. An
     * exception from setDataSource propagates after release and before initialized is set.
     */
    fun loadMetadata(){
         if(File(filePath).exists()){
             isLocal = true
             MediaMetadataRetriever().run {
                 try {
                     setDataSource(filePath)
                     title = extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                     artist = extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                     if(title.isNullOrEmpty())
                         title = "Unknown Track"
                     if(artist.isNullOrEmpty()) {
                         artist = "Unknown Artist"
                     }
                     // embeddedPicture is null when the file has no cover, and art then keeps its
                     // earlier value.
                     embeddedPicture?.let {
                         art = BitmapFactory.decodeByteArray(it, 0, it.size)
                     }
                 } finally {
                     // Runs on every path and frees the retriever's native resources.
                     release()
                 }
             }
             initialized = true
         }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(filePath)
        dest.writeString(title)
        // A null art is written as a null marker, and readParcelable returns null for it.
        dest.writeParcelable(art, 0)
        dest.writeString(artist)
        dest.writeInt(if (initialized) 1 else 0)
        dest.writeInt(if (isPlaying) 1 else 0)
        dest.writeInt(if (isLocal) 1 else 0)
        dest.writeString(remoteUrl)
        dest.writeString(messageID)
        dest.writeInt(if (isDownloading) 1 else 0)
        dest.writeInt(downloadProgress)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * Exposes CREATOR as a static field, which the Parcelable machinery looks up by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AudioTrack> = object : Parcelable.Creator<AudioTrack> {
            override fun createFromParcel(source: Parcel): AudioTrack = AudioTrack(source)

            override fun newArray(size: Int): Array<AudioTrack?> = arrayOfNulls(size)
        }
    }

}
