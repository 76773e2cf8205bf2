package com.garrero.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cnsharedlibs.models.Authentication
import com.cnsharedlibs.models.PaymentMethod
import com.cnsharedlibs.models.ServerResponse
import com.cnsharedlibs.models.User
import com.garrero.utils.api.API
import com.garrero.utils.storage.MemoryStorage
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The customer's server calls. Each call posts a ServerResponse of its type: 1 login, 4 profile, 8 signup,
 * 9 profile update, 12 card, 13 password reset; a failure carries the server's reason.
 */
class CustomerViewModel : ViewModel() {
    val user = MutableLiveData<User>()
    val serverResponse = MutableLiveData<ServerResponse>()
    val card = MutableLiveData<PaymentMethod>()

    fun login(auth: Authentication) = API.customer.login(auth).send(1) { signedIn(it) }

    fun signup(user: User) = API.customer.signup(user).send(8) { signedIn(it) }

    fun getProfile() = API.customer.getProfile().send(4) { signedIn(it) }

    fun updateProfile(user: User) {
        val current = this.user.value ?: MemoryStorage.getUser()
        val optOutOnly = current != null && current.isOptout != user.isOptout && current.firstName == user.firstName &&
                current.lastName == user.lastName && current.phone.number == user.phone.number
        API.customer.updateProfile(user).send(if (optOutOnly) 10 else 9) { signedIn(it) }
    }

    fun addCreditCard(userId: String, card: PaymentMethod) = API.customer.addCreditCard(userId, card).send(12, after = {
        this.card.value = it
    })

    fun resetPassword(email: String) = API.customer.resetPassword(mapOf("email" to email)).send(13)

    // The customer is set before the response is posted: observers of the response read it.
    private fun signedIn(user: User) {
        MemoryStorage.setUser(user)
        this.user.value = user
    }

    /** Runs [before] with the body, posts the response, then runs [after]; a failure posts the server's reason. */
    private fun <T> Call<T>.send(type: Int, after: (T) -> Unit = {}, before: (T) -> Unit = {}) = enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            if (response.isSuccessful && body != null) {
                before(body)
                serverResponse.value = ServerResponse(true, type)
                after(body)
            } else {
                val reason = response.errorBody()?.string()?.let { text ->
                    runCatching { API.moshi.adapter(Map::class.java).fromJson(text)?.get("reason") as? String }.getOrNull()
                }
                serverResponse.value = ServerResponse(false, type, reason ?: response.message())
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            serverResponse.value = ServerResponse(false, type, t.message ?: "The server could not be reached.")
        }
    })
}
