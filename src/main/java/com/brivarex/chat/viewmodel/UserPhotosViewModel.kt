/*
 * Loads a user's photo paths by id through the injected Api, reducing the response to path strings
 * with PhotoPathsMapper. create must inject api before loadUserPhotos is called.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.Api
import com.brivarex.chat.di.DIComponent
import io.reactivex.Single
import javax.inject.Inject

class UserPhotosViewModel : ViewModel() , DIComponent.Factory{
    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }
    @Inject
    lateinit var api: Api


    fun loadUserPhotos(userId:Long): Single<List<String>>{
        return api.getUserPhotos(userId).map(PhotoPathsMapper)
    }
}
