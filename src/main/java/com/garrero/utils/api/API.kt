/*
 * Holds the shared API interfaces that an ApiManager creates, along with that manager's Moshi and
 * cookie manager. initApi must run before any of these lateinit properties is read, or the read
 * throws UninitializedPropertyAccessException.
 */
package com.garrero.utils.api

import android.content.Context
import com.cnsharedlibs.services.api.interfaces.SharedCompanyInterface
import com.cnsharedlibs.services.api.interfaces.SharedCustomerInterface
import com.cnsharedlibs.services.api.interfaces.SharedManifestInterface
import com.cnsharedlibs.services.api.interfaces.SharedRestaurantInterface
import com.cnsharedlibs.services.api.managers.ApiManager
import com.cnsharedlibs.services.api.managers.CookieManager
import com.squareup.moshi.Moshi

/**
 * This class is a singleton that holds all APIs
 */
object API {
    // APIs
    lateinit var company: SharedCompanyInterface
    lateinit var customer: SharedCustomerInterface
    lateinit var restaurant: SharedRestaurantInterface
    lateinit var manifest: SharedManifestInterface
    // JSON
    private lateinit var apiManager: ApiManager
    lateinit var moshi: Moshi
    lateinit var cookieManager: CookieManager

    fun initApi(context: Context, apiManager: ApiManager) {
        // The parameter has the same name as the property, so the object name is needed to assign
        // the field.
        API.apiManager = apiManager
        apiManager.apply {
            customer = createAPI(SharedCustomerInterface::class.java)
            company = createAPI(SharedCompanyInterface::class.java)
            restaurant = createAPI(SharedRestaurantInterface::class.java)
            manifest = createAPI(SharedManifestInterface::class.java)
            // Inside apply, plain moshi and cookieManager would refer to the manager's own
            // properties, so API picks the target and this picks the source.
            API.moshi = this.moshi
            API.cookieManager = this.cookieManager
        }
    }
}
