// Stand-in for the maker's shared library's credential store (not served): kept in the app's private preferences.
package com.cnsharedlibs.services.storage

import android.content.Context

class SecureStorage(context: Context) {
    private val preferences = context.getSharedPreferences("secure_storage", Context.MODE_PRIVATE)

    fun store(email: String, password: String) {
        preferences.edit().putString("email", email).putString("password", password).apply()
    }

    /** The remembered email and password, or null when none is stored. */
    fun getCredentials(): Pair<String, String>? {
        val email = preferences.getString("email", null) ?: return null
        return email to preferences.getString("password", "").orEmpty()
    }

    fun removeCredentials() {
        preferences.edit().clear().apply()
    }
}
