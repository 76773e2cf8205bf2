/*
 * Drives the Account settings dialog end to end through AppTest helpers. Each test launches the
 * app, signs in and opens the dialog from the main menu. The tests then check the server's copy of
 * the profile by calling getProfile directly. They cover saving a name change, the rules that
 * enable Save, the notification switch and a failed save.
 */
package com.garrero

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.garrero.modules.main.MainFragment
import com.garrero.modules.navBarMenu.accountSettings.AccountSettingsDialogFragment
import com.garrero.utils.api.API
import com.garrero.utils.ui.views.ModalUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AccountSettingsTest : AppTest() {

    private fun openSettings(): AccountSettingsDialogFragment {
        launch()
        signIn()
        waitForScreen<MainFragment>().click(R.id.main_account)
        return waitForScreen()
    }

    private fun AccountSettingsDialogFragment.save() = requireView().findViewById<View>(R.id.account_settings_save)

    /**
     * Runs the call synchronously on the test thread, so it reads what the server stored rather
     * than the app's memory copy.
     */
    private fun profile() = API.customer.getProfile().execute().body()!!

    @Test
    fun nameChangeIsSavedAndCloses() {
        val settings = openSettings()
        assertEquals("Ann", settings.field(R.id.account_settings_firstname).editText.text.toString())
        // The email appears as the field's hint, not its text.
        assertEquals("ann@example.com", settings.field(R.id.account_settings_email).editText.hint)
        settings.type(R.id.account_settings_firstname, "Anna")
        // The edit must still enable Save after the app goes to the background and comes back.
        backgroundAndReturn()
        assertTrue(settings.save().isEnabled)
        settings.click(R.id.account_settings_save)
        waitFor { screen<AccountSettingsDialogFragment>() == null }
        assertEquals(R.id.mainFragment, currentDestination())
        assertEquals("Anna", profile().firstName)
        // The main title is refreshed from the saved customer, so it greets with the new name.
        waitFor { waitForScreen<MainFragment>().text(R.id.main_title) == "Hi, Anna" }
    }

    @Test
    fun saveNeedsValidChangedFields() {
        val settings = openSettings()
        settings.type(R.id.account_settings_lastname, "#Lee")
        assertFalse(settings.save().isEnabled)
        // Child index 2 of the last-name field is expected to be visible once "#Lee" is rejected.
        assertEquals(View.VISIBLE, settings.field(R.id.account_settings_lastname).getChildAt(2).visibility)
        settings.type(R.id.account_settings_lastname, "Lee")
        assertFalse(settings.save().isEnabled)
        // A six-digit phone keeps Save disabled; the ten-digit number below enables it.
        settings.type(R.id.account_settings_phone, "555123")
        assertFalse(settings.save().isEnabled)
        settings.type(R.id.account_settings_phone, "5559876543")
        assertTrue(settings.save().isEnabled)
    }

    @Test
    fun notificationSwitchSendsOptOutAndStaysOpen() {
        val settings = openSettings()
        settings.click(R.id.account_settings_notifications)
        // Toggling notifications alone saves the opt-out flag; waitFor polls until the server's
        // profile shows it.
        waitFor { profile().isOptout }
        waitFor { ModalUtils.loadingDialog == null }
        // Unlike a name change, this save leaves the dialog open.
        assertNotNull(screen<AccountSettingsDialogFragment>())
    }

    @Test
    fun failureShowsReasonAndBackWaitsForLoading() {
        val settings = openSettings()
        settings.type(R.id.account_settings_firstname, "Anna")
        // Stopping the server makes the save fail.
        server.stop()
        settings.save().performClick()
        // This back press comes while the loading modal is up and must not close the dialog.
        back(settings)
        assertNotNull(screen<AccountSettingsDialogFragment>())
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        // Once the failure alert has appeared, back closes the dialog.
        back(settings)
        assertEquals(null, screen<AccountSettingsDialogFragment>())
    }
}
