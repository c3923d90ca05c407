/*
 * Loads wallet data from the Api and keeps the latest result in wallet. Injection happens in
 * create(diComponent).
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import com.brivarex.chat.api.Api
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.ProductEntity
import com.brivarex.chat.helpers.NavigationRequest
import javax.inject.Inject

class WalletViewModel : ViewModel(),DIComponent.Factory
{
    override fun create(diComponent: DIComponent) {
        diComponent.inject(this)
    }

    @Inject lateinit var  api: Api
    @Inject lateinit var  userSession: CurrentUserHolder
    @Inject lateinit var  navEvents: io.reactivex.processors.PublishProcessor<NavigationRequest>

    // Unset until a loadWallets call succeeds; reading it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var wallet: ProductEntity

    // A response without data throws in map and fails the Single before wallet is assigned.
    fun loadWallets()=api.getWallets().map { it.data!! }.doOnSuccess {
        wallet=it
    }

}
