/*
 * Sets up the app process at launch. It installs a debug log tree, builds the API over the
 * configured base URL and restores the stored credential into MemoryStorage. It then starts an
 * asynchronous company fetch whose result is also stored there.
 */
package com.garrero

import android.app.Application
import com.cnsharedlibs.models.Company
import com.cnsharedlibs.services.api.managers.ApiManager
import com.cnsharedlibs.services.storage.SecureStorage
import com.garrero.utils.api.API
import com.garrero.utils.storage.MemoryStorage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/** The start: the API over the server at the api_base_url setting, the company and the remembered credential. */
class GarreroApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Planting only when no tree exists keeps log lines from being doubled.
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        API.initApi(this, ApiManager(getString(R.string.api_base_url)))
        MemoryStorage.loggedInCredential = SecureStorage(this).getCredentials()
        API.company.getCompany().enqueue(object : Callback<Company> {
            override fun onResponse(call: Call<Company>, response: Response<Company>) {
                // On an error status body() is null, so the stored company becomes null.
                MemoryStorage.company = response.body()
            }

            override fun onFailure(call: Call<Company>, t: Throwable) {
                Timber.e(t, "The company could not be loaded")
            }
        })
    }
}
