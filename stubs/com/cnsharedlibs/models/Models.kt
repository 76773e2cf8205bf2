// Stand-in for the models of the maker's shared library (not served): the fields the app reads and writes.
package com.cnsharedlibs.models

import java.io.Serializable

data class Phone(var number: String = "") : Serializable

data class Address(
    var country: String? = null,
    var zip: String? = null,
    var serverResponse: Int? = null
) : Serializable

data class User(
    var id: String? = null,
    var firstName: String = "",
    var lastName: String = "",
    var email: String = "",
    var password: String? = null,
    var phone: Phone = Phone(),
    var isOptout: Boolean = false
) : Serializable

data class PaymentMethod(
    var id: String? = null,
    var cardType: String? = null,
    var isLocal: Boolean = false,
    var expMonth: Int? = null,
    var expYear: Int? = null,
    var isDefault: Boolean = false,
    var lastFour: String? = null,
    var cardNumberEnding: String? = null,
    var cardNumber: String? = null,
    var cvv: String? = null,
    var address: Address? = null
) : Serializable

data class Authentication(
    val type: Int,
    val email: String? = null,
    val password: String? = null,
    val accessToken: String? = null
)

data class ServerResponse(val isSuccessful: Boolean?, val type: Int, val reason: String? = null)

data class Company(var name: String? = null, var address: Address? = null) : Serializable
