// Stand-in for the maker's shared library's API manager (not served): Retrofit over OkHttp with Moshi, and the
// session cookie kept between calls.
package com.cnsharedlibs.services.api.managers

import android.os.Handler
import android.os.Looper
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ApiManager(baseUrl: String) {
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    val cookieManager = CookieManager()

    private val mainHandler = Handler(Looper.getMainLooper())

    // Answers are handed to the main thread.
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().cookieJar(cookieManager).build())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .callbackExecutor { mainHandler.post(it) }
        .build()

    fun <T> createAPI(service: Class<T>): T = retrofit.create(service)
}

/** Keeps the cookies the server sets (the session) and sends them back with each later call. */
class CookieManager : CookieJar {
    private val cookies = mutableMapOf<String, Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { this.cookies[it.name()] = it }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.values.filter { it.matches(url) }
}
