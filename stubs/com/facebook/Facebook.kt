// Stand-in for the Facebook SDK's sign-in types (a sign-in service, not rebuilt): the members the login screen
// uses. The sign-in itself is FacebookActivity, which answers with an access token or a cancel.
package com.facebook

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import java.util.UUID

class FacebookException(message: String) : RuntimeException(message)

interface FacebookCallback<T> {
    fun onSuccess(result: T)
    fun onCancel()
    fun onError(error: FacebookException)
}

class AccessToken(val token: String) {
    companion object {
        var currentAccessToken: AccessToken? = null
    }
}

/** Hands the results of the sign-in activity to the callbacks registered for their request code. */
interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

class CallbackManagerImpl : CallbackManager {
    val callbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        callback(resultCode, data)
        return true
    }
}

/** The stand-in's sign-in screen: "Continue" answers with this device's token, "Cancel" or back with a cancel. */
class FacebookActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("facebook_stand_in", MODE_PRIVATE)
        val token = preferences.getString("token", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("token", it).apply()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Button(context).apply {
                text = "Continue"
                setOnClickListener {
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_TOKEN, token))
                    finish()
                }
            })
            addView(Button(context).apply {
                text = "Cancel"
                setOnClickListener { finish() }
            })
        })
    }

    companion object {
        const val EXTRA_TOKEN = "access_token"
    }
}
