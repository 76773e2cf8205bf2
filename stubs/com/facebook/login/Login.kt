// Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt).
package com.facebook.login

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.CallbackManagerImpl
import com.facebook.FacebookActivity
import com.facebook.FacebookCallback
import com.facebook.FacebookException

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {

    /** Starts the sign-in activity for a result from the fragment's activity. */
    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>) {
        val activity = fragment.requireActivity()
        // The host activity, not the fragment as in the SDK, starts it and gets the result.
        activity.startActivityForResult(Intent(activity, FacebookActivity::class.java).putExtra("permissions", ArrayList(permissions)), REQUEST_CODE)
    }

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        (callbackManager as CallbackManagerImpl).callbacks[REQUEST_CODE] = { resultCode, data ->
            val token = data?.getStringExtra(FacebookActivity.EXTRA_TOKEN)
            when {
                resultCode == Activity.RESULT_OK && token != null -> {
                    AccessToken.currentAccessToken = AccessToken(token)
                    callback.onSuccess(LoginResult(AccessToken(token)))
                }
                resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
                else -> callback.onError(FacebookException("Sign-in gave no access token"))
            }
        }
    }

    fun logOut() {
        // Only the token is cleared; the SDK also clears the current profile.
        AccessToken.currentAccessToken = null
    }

    companion object {
        const val REQUEST_CODE = 64206
        private val instance = LoginManager()

        fun getInstance() = instance
    }
}
