/*
 * Builds each requested view model by reflection and, for those that implement
 * DIComponent.Factory, passes app.diComponent to create so their lateinit fields are set before
 * first use.
 */
package com.brivarex.chat.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivarex.chat.App
import com.brivarex.chat.di.DIComponent

/**
 * Creates the app's view models through their no-argument constructors. Those that implement
 * DIComponent.Factory get their dependencies from the app's component right away, so they are
 * ready by the time ViewModelProvider hands them out.
 */
class AppViewModelFactory(private val app: App) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val viewModel = try {
            // Requires a no-argument constructor; a missing or inaccessible one raises a
            // ReflectiveOperationException, rethrown unchecked with the class named.
            modelClass.getDeclaredConstructor().newInstance()
        } catch (e: ReflectiveOperationException) {
            throw RuntimeException("Cannot create an instance of $modelClass", e)
        }
        if (viewModel is DIComponent.Factory) {
            viewModel.create(app.diComponent)
        }
        return viewModel
    }
}
