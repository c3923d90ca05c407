/*
 * Saves user settings locally and on the server, and measures or clears cache folders.
 * saveSettings turns adapter items into a tag-to-value map, stores the JSON in Hawk under
 * "settings", then uploads it without returning the result to the caller. The folder helpers do
 * their file work only when the returned Single or Completable is subscribed, on the subscriber's
 * thread.
 */
package com.brivarex.chat.viewmodel

import com.brivarex.chat.helpers.deleteFiles
import com.brivarex.chat.helpers.getFolderSize
import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import com.brivarex.chat.adapters.SettingsAdapter
import com.brivarex.chat.api.Api
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.Settings2
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.processors.PublishProcessor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import java.io.File
import java.io.FileFilter
import javax.inject.Inject

class SettingsViewModel2 : ViewModel(), DIComponent.Factory {

    @Inject
    lateinit var api: Api

    @Inject
    lateinit var navEvents: PublishProcessor<NavigationRequest>

    var selectedPath: String = ""

    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    @SuppressLint("CheckResult")
    fun saveSettings(settingItems: List<SettingsAdapter.SettingItem>) {

        val settingsMap = mutableMapOf<String, Any>()

        // Only SWITCH, TEXT and COLOR items add an entry, keyed by tag; if two items share a tag,
        // the later one wins.
        for (item in settingItems) {

            when (item.type) {

                SettingsAdapter.ItemType.SWITCH -> settingsMap.put(item.tag, item.checked)

                SettingsAdapter.ItemType.TEXT -> settingsMap.put(item.tag, item.textValue)

                SettingsAdapter.ItemType.COLOR -> settingsMap.put(item.tag, item.color)

                else ->  Unit

            }


        }

        val json = Settings2.saveSettings(settingsMap)

        timber.log.Timber.d("Settings: %s", json)

        // Stored locally before the upload, so the setting is kept even if the network call fails.
        com.orhanobut.hawk.Hawk.put("settings", json)

        val body = RequestBody.create(
            "application/json".toMediaTypeOrNull(), json
        )

        // The upload is fire-and-forget on the io scheduler; a failure is only logged and never
        // reported to the caller.
        api.updateUserSettings(body).subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe({

                timber.log.Timber.d("settings updated")

            }, {

                timber.log.Timber.e(it, "settings updated")

            })

    }

    fun calculateSize(path: String): Single<Long> {

        // The folder size is computed at subscription time, not when this method is called.
        return Single.create { emitter ->

            emitter.onSuccess(getFolderSize(File(path)))


        }

    }

    fun clearDirectory(path: String): Completable {

        return Completable.create { emitter ->

            // Keeps the .nomedia marker so the folder stays hidden from media scanners
            deleteFiles(File(path), FileFilter {

                // Any file whose name contains ".nomedia", in any letter case, is left in place.
                !it.name.contains(".nomedia", true)

            })

            // Completion is signalled only after deleteFiles returns; an exception thrown inside
            // create goes to onError instead.
            emitter.onComplete()

        }


    }


}
