// Stand-in for the Retrofit interfaces of the maker's shared library (not served): the calls the app makes.
package com.cnsharedlibs.services.api.interfaces

import com.cnsharedlibs.models.Authentication
import com.cnsharedlibs.models.Company
import com.cnsharedlibs.models.PaymentMethod
import com.cnsharedlibs.models.User
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface SharedCustomerInterface {
    @POST("customer/login")
    fun login(@Body authentication: Authentication): Call<User>

    @POST("customer/signup")
    fun signup(@Body user: User): Call<User>

    @GET("customer/profile")
    fun getProfile(): Call<User>

    @PUT("customer/profile")
    fun updateProfile(@Body user: User): Call<User>

    @POST("customer/{userId}/cards")
    fun addCreditCard(@Path("userId") userId: String, @Body card: PaymentMethod): Call<PaymentMethod>

    @POST("customer/password/reset")
    fun resetPassword(@Body email: Map<String, String>): Call<Unit>
}

interface SharedCompanyInterface {
    @GET("company")
    fun getCompany(): Call<Company>
}

/** The app makes no restaurant call yet. */
interface SharedRestaurantInterface

/** The app makes no manifest call yet. */
interface SharedManifestInterface
