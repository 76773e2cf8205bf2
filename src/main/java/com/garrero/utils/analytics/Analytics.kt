package com.garrero.utils.analytics

import timber.log.Timber

/** The analytics service is not part of this build: screen views are logged. */
object Analytics {
    fun viewScreen(name: String) = Timber.i("Analytics view screen: %s", name)
}
