/*
 * Drives the email sign-up form, reached through the login dialog's "Sign Up" link from either
 * main or checkout. It checks where the app returns afterwards, the stored credential and phone,
 * the per-field error labels, and a server refusal shown in an AlertDialog. The fill helper types
 * all five fields and presses sign-up. errorOf reads a field's third child as its error label, and
 * returns "" when that label is hidden.
 */
package com.garrero

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.cnsharedlibs.services.storage.SecureStorage
import com.garrero.modules.checkout.CheckoutFragment
import com.garrero.modules.main.MainFragment
import com.garrero.modules.navBarMenu.authorization.login.LoginSignupDialogFragment
import com.garrero.modules.navBarMenu.authorization.signup.SignupEmailDialogFragment
import com.garrero.utils.storage.MemoryStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class SignupEmailTest : AppTest() {

    private fun openSignup(fromCheckout: Boolean = false): SignupEmailDialogFragment {
        launch()
        if (fromCheckout) {
            waitForScreen<MainFragment>().click(R.id.main_checkout)
            // From checkout, the login dialog opens through checkout's own login button.
            waitForScreen<CheckoutFragment>().click(R.id.checkout_login)
        } else {
            waitForScreen<MainFragment>().click(R.id.main_login)
        }
        val login = waitForScreen<LoginSignupDialogFragment>()
        login.clickLink(R.id.login_signup, "Sign Up")
        login.click(R.id.signup_button)
        return waitForScreen()
    }

    private fun SignupEmailDialogFragment.fill(lastName: String = "Lee", email: String = "ann@example.com") {
        type(R.id.signup_email_firstname, "Ann")
        type(R.id.signup_email_lastname, lastName)
        type(R.id.signup_email_email, email)
        type(R.id.signup_email_phone, "5551234567")
        type(R.id.signup_email_password, "secret123")
        click(R.id.signup_email_button)
    }

    @Test
    fun signupStoresCredentialAndReturnsToMain() {
        openSignup().fill()
        // After a sign-up started from main, navigation returns to the main screen.
        waitFor { currentDestination() == R.id.mainFragment }
        assertEquals("ann@example.com" to "secret123", SecureStorage(activity).getCredentials())
        assertEquals("5551234567", MemoryStorage.getUser()?.phone?.number)
        val main = waitForScreen<MainFragment>()
        waitFor { main.text(R.id.main_title) == "Hi, Ann" }
        // The pair checks both that the account entry is shown and that the login entry is hidden.
        assertEquals(View.VISIBLE to View.GONE, main.visibilityOf(R.id.main_account) to main.visibilityOf(R.id.main_login))
    }

    @Test
    fun signupFromCheckoutReturnsToCheckout() {
        openSignup(fromCheckout = true).fill()
        // A sign-up started from checkout returns to checkout and shows the new name there.
        waitFor { currentDestination() == R.id.checkoutFragment }
        waitFor { screen<CheckoutFragment>()!!.text(R.id.checkout_name) == "Ann Lee" }
    }

    @Test
    fun checksStopAtFirstFailureAndServerRefusalIsShown() {
        val signup = openSignup()
        signup.type(R.id.signup_email_email, "bad")
        signup.click(R.id.signup_email_button)
        // Only the email was typed, yet only the first-name error shows: the checks stop at the
        // first failing field.
        assertEquals("Please enter your first name.", errorOf(signup, R.id.signup_email_firstname))
        assertEquals("", errorOf(signup, R.id.signup_email_email))

        signup.fill(lastName = "")
        assertEquals("", errorOf(signup, R.id.signup_email_firstname))
        assertEquals("Please enter your last name.", errorOf(signup, R.id.signup_email_lastname))
        // A form that fails the local checks signs no one in.
        assertNull(MemoryStorage.getUser())

        signUpOnServer("taken@example.com")
        // The email is taken on the server and the app goes to the background before the form is
        // submitted.
        backgroundAndReturn()
        signup.fill(email = "taken@example.com")
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        // Exactly one AlertDialog has been shown for the refusal.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is AlertDialog })
        val modal = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(modal.findViewById<TextView>(android.R.id.message)!!.text.contains("already exists"))
        // After the refusal, the app stays on the sign-up screen.
        assertEquals(R.id.signupEmailDialogFragment, currentDestination())
    }

    private fun MainFragment.visibilityOf(id: Int) = requireView().findViewById<View>(id).visibility

    private fun errorOf(signup: SignupEmailDialogFragment, id: Int) =
        (signup.field(id).getChildAt(2) as TextView).let { if (it.visibility == TextView.VISIBLE) it.text.toString() else "" }
}
