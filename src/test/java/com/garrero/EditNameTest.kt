/*
 * Opens the edit-name dialog from checkout and checks saving, validation and dismissal.
 * openEditName launches the app, optionally signs in, and goes from main to checkout to the
 * dialog. It keeps checkout in a field, so tests can read the shown name after the dialog closes.
 * A guest save changes only the screen and sets the activity result to OK with the dialog's name
 * as the extra. A signed-in save reaches the server. Closing the dialog or pressing back leaves
 * the guest label in place.
 */
package com.garrero

import android.app.Activity
import android.view.View
import com.garrero.modules.checkout.CheckoutFragment
import com.garrero.modules.checkout.editNameDialog.EditNameDialogFragment
import com.garrero.modules.main.MainFragment
import com.garrero.utils.api.API
import com.garrero.utils.navigation.BaseActivity
import com.garrero.utils.storage.MemoryStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EditNameTest : AppTest() {

    private lateinit var checkout: CheckoutFragment

    private fun openEditName(signedIn: Boolean = false): EditNameDialogFragment {
        launch()
        if (signedIn) signIn()
        waitForScreen<MainFragment>().click(R.id.main_checkout)
        checkout = waitForScreen()
        checkout.click(R.id.checkout_edit_name)
        return waitForScreen()
    }

    private fun EditNameDialogFragment.rename(first: String, last: String) {
        type(R.id.edit_name_firstname, first)
        type(R.id.edit_name_lastname, last)
        click(R.id.edit_name_save)
    }

    @Test
    fun guestEditShowsOnCheckoutWithoutServer() {
        val editName = openEditName()
        // The server is stopped after the dialog is open, and a guest save still completes.
        server.stop()
        editName.rename("Bo", "Chan")
        assertEquals("Bo Chan", checkout.text(R.id.checkout_name))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("EditNameDialogFragment", shadowOf(activity).resultIntent.getStringExtra(BaseActivity.EXTRA_NAME))
    }

    @Test
    fun signedInEditIsSavedOnServer() {
        val editName = openEditName(signedIn = true)
        editName.type(R.id.edit_name_firstname, "Anna")
        // The app goes to the background between typing and saving; the typed "Anna" must survive
        // the stop and restart.
        backgroundAndReturn()
        editName.click(R.id.edit_name_save)
        waitFor { checkout.text(R.id.checkout_name) == "Anna Lee" }
        assertEquals(R.id.checkoutFragment, currentDestination())
        // The profile is read straight from the server through the API, not from app memory.
        assertEquals("Anna", API.customer.getProfile().execute().body()!!.firstName)
    }

    @Test
    fun invalidLastNameDisablesSaveAndTakesFocus() {
        launch()
        // The invalid last name is stored after signIn and before checkout opens, so the dialog
        // starts with it.
        signIn().apply { lastName = "O#Neil" }.also { MemoryStorage.setUser(it) }
        waitForScreen<MainFragment>().click(R.id.main_checkout)
        waitForScreen<CheckoutFragment>().click(R.id.checkout_edit_name)
        val editName = waitForScreen<EditNameDialogFragment>()
        val save = editName.requireView().findViewById<View>(R.id.edit_name_save)
        assertTrue(editName.field(R.id.edit_name_lastname).editText.isFocused)
        assertFalse(save.isEnabled)
        // The third child of the field is the label that SignupEmailTest also reads as the error
        // text.
        assertEquals(View.VISIBLE, editName.field(R.id.edit_name_lastname).getChildAt(2).visibility)
        editName.type(R.id.edit_name_lastname, "ONeil")
        assertTrue(save.isEnabled)
    }

    @Test
    fun closeAndBackReportFailure() {
        val editName = openEditName()
        editName.type(R.id.edit_name_firstname, "Bo")
        // Close discards the typed "Bo": checkout keeps the guest label and the result is
        // CANCELED.
        editName.click(R.id.edit_name_close)
        assertEquals(activity.getString(R.string.checkout_guest), checkout.text(R.id.checkout_name))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)

        checkout.click(R.id.checkout_edit_name)
        back(waitForScreen<EditNameDialogFragment>())
        // After the back key, no edit-name dialog is left in the fragment manager.
        assertEquals(null, screen<EditNameDialogFragment>())
        assertEquals(activity.getString(R.string.checkout_guest), checkout.text(R.id.checkout_name))
    }
}
