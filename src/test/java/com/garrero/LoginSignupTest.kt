/*
 * Covers the login and sign-up dialog: email login with local checks and server refusals, Facebook
 * login run through a real FacebookActivity under Robolectric, links that switch between the login
 * and sign-up panels or open the browser, and password reset. Stored credentials are read back
 * through a SecureStorage built on the application context. signUpOnServer creates the account
 * first, so that logging in can succeed.
 */
package com.garrero

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.cnsharedlibs.services.storage.SecureStorage
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.garrero.modules.main.MainFragment
import com.garrero.modules.navBarMenu.authorization.login.LoginSignupDialogFragment
import com.garrero.modules.navBarMenu.authorization.resetPassword.ResetPasswordDialogFragment
import com.garrero.utils.storage.MemoryStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LoginSignupTest : AppTest() {

    private fun openLogin(): LoginSignupDialogFragment {
        launch()
        waitForScreen<MainFragment>().click(R.id.main_login)
        return waitForScreen()
    }

    /**
     * A new SecureStorage on each call reads whatever the app last stored.
     */
    private fun storage() = SecureStorage(RuntimeEnvironment.getApplication())

    @Test
    fun loginStoresCredentialShowsAccountAndCloses() {
        signUpOnServer("ann@example.com")
        val login = openLogin()
        login.type(R.id.login_email, "ann@example.com")
        // With only the email typed, the login button stays disabled.
        assertFalse(login.requireView().findViewById<View>(R.id.login_button).isEnabled)
        login.type(R.id.login_password, "secret123")
        assertTrue(login.requireView().findViewById<View>(R.id.login_button).isEnabled)
        login.click(R.id.login_button)
        waitFor { screen<LoginSignupDialogFragment>() == null }
        // A successful login stores the exact email and password pair.
        assertEquals("ann@example.com" to "secret123", storage().getCredentials())
        assertEquals("Ann", MemoryStorage.getUser()?.firstName)
        assertEquals(View.VISIBLE, screen<MainFragment>()!!.requireView().findViewById<View>(R.id.main_account).visibility)
    }

    @Test
    fun loginErrorsAndWrongPasswordForgetCredential() {
        signUpOnServer("ann@example.com")
        // The old credential is seeded both in storage and in memory, so the test can show that a
        // wrong password clears both.
        storage().store("ann@example.com", "old")
        MemoryStorage.loggedInCredential = "ann@example.com" to "old"
        val login = openLogin()
        // "ann@" fails the local email check, so the error is shown at once, without waiting on
        // the server.
        login.type(R.id.login_email, "ann@")
        login.type(R.id.login_password, "secret123")
        login.click(R.id.login_button)
        assertEquals(activity.getString(R.string.please_enter_valid_email), login.text(R.id.login_error))

        login.type(R.id.login_email, "ann@example.com")
        login.type(R.id.login_password, "")
        login.click(R.id.login_button)
        assertEquals(activity.getString(R.string.please_enter_password), login.text(R.id.login_error))

        login.type(R.id.login_password, "wrong-password")
        login.click(R.id.login_button)
        // The wrong-password refusal comes back from the server asynchronously, hence the wait.
        waitFor { login.text(R.id.login_error).contains("incorrect") }
        assertNull(MemoryStorage.loggedInCredential)
        assertNull(storage().getCredentials())
        assertNotNull(screen<LoginSignupDialogFragment>())
    }

    /**
     * Taps the Facebook button, takes the intent the activity started for a result, and runs
     * FacebookActivity with that intent. It then taps the first child of its content view's first
     * child when continueSignIn is true, and the second otherwise. Finally, it feeds that
     * activity's result code and intent back to the app's activity.
     */
    private fun facebookResult(login: LoginSignupDialogFragment, continueSignIn: Boolean) {
        login.click(R.id.login_facebook)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, request.intent.component?.className)
        val facebook = Robolectric.buildActivity(FacebookActivity::class.java, request.intent).setup().get()
        val buttons = facebook.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        buttons.getChildAt(if (continueSignIn) 0 else 1).performClick()
        shadowOf(activity).receiveResult(request.intent, shadowOf(facebook).resultCode, shadowOf(facebook).resultIntent)
        idle()
    }

    @Test
    fun facebookLoginSignsInWithToken() {
        val login = openLogin()
        // The non-continuing choice leaves the login dialog open.
        facebookResult(login, continueSignIn = false)
        assertNotNull(screen<LoginSignupDialogFragment>())
        facebookResult(login, continueSignIn = true)
        waitFor { screen<LoginSignupDialogFragment>() == null }
        assertNotNull(MemoryStorage.getUser()?.id)
        // Facebook sign-in creates a user but stores no email credential.
        assertNull(storage().getCredentials())
    }

    @Test
    fun facebookServerFailureLogsOutAndShowsReason() {
        val login = openLogin()
        server.stop()
        facebookResult(login, continueSignIn = true)
        waitFor { login.text(R.id.login_error).isNotEmpty() }
        // When the server call fails, the Facebook access token is cleared.
        assertNull(AccessToken.currentAccessToken)
    }

    @Test
    fun linksSwapPanelsOpenResetAndBrowser() {
        signUpOnServer("ann@example.com")
        val login = openLogin()
        // clickLink finds the clickable span at the link's first character in the text.
        login.clickLink(R.id.login_signup, "Sign Up")
        assertNotNull(login.requireView().findViewById(R.id.signup_button))
        login.clickLink(R.id.signup_terms, "Terms of Service")
        // nextStartedActivity returns and removes the oldest started intent, so each link's intent
        // is read in order.
        assertEquals(activity.getString(R.string.link_terms_of_service), shadowOf(activity.application).nextStartedActivity.dataString)
        login.clickLink(R.id.signup_terms, "Privacy Policy")
        val browser = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(activity.getString(R.string.link_privacy_policy), browser.dataString)
        login.clickLink(R.id.signup_login, "Log In")
        assertNotNull(login.requireView().findViewById(R.id.login_button))

        // The password field's secondary label opens password reset.
        (login.field(R.id.login_password).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        val reset = waitForScreen<ResetPasswordDialogFragment>()
        reset.type(R.id.reset_password_email, "nobody@example.com")
        reset.click(R.id.reset_password_send)
        // The reset for an unknown address is refused with the server's "No account" text.
        waitFor { reset.text(R.id.reset_password_message).contains("No account") }
        reset.type(R.id.reset_password_email, "ann@example.com")
        reset.click(R.id.reset_password_send)
        waitFor { reset.text(R.id.reset_password_message) == activity.getString(R.string.reset_password_sent) }
        // Only the successful reset is recorded by the server; the refused address is absent.
        assertEquals(listOf("ann@example.com"), server.resetRequests)
    }
}
