package com.garrero.utils.embrace

import timber.log.Timber

/** The monitoring service is not part of this build: screen views and exits are logged. */
object EmbraceUtils {
    fun viewScreen(name: String) = Timber.i("Embrace view screen: %s", name)

    fun exitScreen(name: String) = Timber.i("Embrace exit screen: %s", name)
}
