package com.garrero.utils.storage

import com.cnsharedlibs.models.Company
import com.cnsharedlibs.models.PaymentMethod
import com.cnsharedlibs.models.User
import java.time.LocalDateTime

/**
 * What the app keeps in memory while it runs: the signed-in customer, the remembered credential, the company,
 * the card added locally and the chosen order time.
 */
object MemoryStorage {
    private var user: User? = null
    var loggedInCredential: Pair<String, String>? = null
    var company: Company? = null
    var localCard: PaymentMethod? = null
    var orderTime: LocalDateTime? = null

    fun getUser() = user

    fun setUser(user: User?) {
        this.user = user
    }
}
