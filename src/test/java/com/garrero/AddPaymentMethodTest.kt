/*
 * Drives the add-payment-method dialog through the app's screens against the backend replacement
 * from AppTest, and checks where each entered card ends up. When signed in, the card goes to the
 * server and gets an id. When the server is down, the card stays in MemoryStorage as a local card.
 * Either way, the dialog hands the card back to the screen that opened it through that screen's
 * back stack entry, saved under the "AddPaymentMethodDialogFragment" key. The fill helper types
 * all four fields, and canSave reads whether the save button is enabled.
 */
package com.garrero

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.cnsharedlibs.models.PaymentMethod
import com.garrero.modules.checkout.CheckoutFragment
import com.garrero.modules.main.MainFragment
import com.garrero.modules.navBarMenu.paymentMethod.SelectPaymentMethodDialogFragment
import com.garrero.modules.navBarMenu.paymentMethod.addPaymentMethod.AddPaymentMethodDialogFragment
import com.garrero.utils.navigation.StackEntryResult
import com.garrero.utils.storage.MemoryStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AddPaymentMethodTest : AppTest() {

    private val visa = "4242424242424242"
    private val amex = "378282246310005"

    private fun AddPaymentMethodDialogFragment.fill(number: String, expiry: String = "1230", zip: String = "10001") {
        type(R.id.add_payment_cardnumber, number)
        type(R.id.add_payment_expdate, expiry)
        // Fifteen-digit numbers, such as amex, get a four-digit CVC ("1234"); sixteen-digit
        // numbers get "123".
        type(R.id.add_payment_cvc, if (number.length == 15) "1234" else "123")
        type(R.id.add_payment_zipcode, zip)
    }

    private fun AddPaymentMethodDialogFragment.canSave() = requireView().findViewById<View>(R.id.add_payment_save).isEnabled

    private fun openFromMain(): AddPaymentMethodDialogFragment {
        waitForScreen<MainFragment>().click(R.id.main_add_payment)
        return waitForScreen()
    }

    /**
     * This is null when the dialog has left no result on that entry; the cast allows a missing
     * result.
     */
    private fun checkoutCard() = activity.navHostFragment.navController.getBackStackEntry(R.id.checkoutFragment)
        .savedStateHandle.get<StackEntryResult>("AddPaymentMethodDialogFragment")?.data as PaymentMethod?

    private fun mainResult() = activity.navHostFragment.navController.getBackStackEntry(R.id.mainFragment)
        .savedStateHandle.get<StackEntryResult>("AddPaymentMethodDialogFragment")?.data as PaymentMethod?

    @Test
    fun normalAddSavesCardOnServer() {
        launch()
        signIn()
        for (number in listOf(visa, amex)) {
            openFromMain().apply { fill(number) }.click(R.id.add_payment_save)
            // The wait matches the last four digits, "4242" and then "0005", so the second pass
            // cannot succeed on the first card's result.
            waitFor { mainResult()?.lastFour == number.takeLast(4) }
            assertFalse(mainResult()!!.isLocal)
            assertNotNull(mainResult()!!.id)
        }
        openFromMain().apply { fill(visa) }
        // The server is stopped only after the form is filled, so the failure happens on save and
        // shows up as an AlertDialog.
        server.stop()
        screen<AddPaymentMethodDialogFragment>()!!.click(R.id.add_payment_save)
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
    }

    @Test
    fun localAddFromSelectPaymentMethodStaysInMemory() {
        launch()
        // No signIn here, and the server is down, so both cards are kept as local cards.
        server.stop()
        waitForScreen<MainFragment>().click(R.id.main_payment_methods)
        val select = waitForScreen<SelectPaymentMethodDialogFragment>()
        for ((number, type) in listOf(visa to "Visa", amex to "American Express")) {
            select.click(R.id.select_payment_add)
            waitForScreen<AddPaymentMethodDialogFragment>().apply { fill(number) }.click(R.id.add_payment_save)
            assertTrue(MemoryStorage.localCard!!.isLocal)
            // For example, amex shows "American Express ending in 0005".
            assertEquals("$type ending in ${number.takeLast(4)}", select.text(R.id.select_payment_card))
        }
    }

    private fun editFromCheckout(local: Boolean, number: String): CheckoutFragment {
        launch()
        signIn()
        // The seeded card has last four "1111" and the given local flag, and checkout and the edit
        // dialog start from it.
        MemoryStorage.localCard = PaymentMethod("card-1", "Visa", local, 1, 2030, false, "1111")
        waitForScreen<MainFragment>().click(R.id.main_checkout)
        val checkout = waitForScreen<CheckoutFragment>()
        checkout.click(R.id.checkout_edit_card)
        val edit = waitForScreen<AddPaymentMethodDialogFragment>()
        assertTrue(edit.text(R.id.add_payment_error).contains("1111"))
        edit.fill(number)
        edit.click(R.id.add_payment_save)
        // This waits until checkout shows the newly typed number's last four digits.
        waitFor { checkout.text(R.id.checkout_card).endsWith(number.takeLast(4)) }
        return checkout
    }

    @Test
    fun editOfLocalCardStaysInMemory() {
        editFromCheckout(local = true, number = amex)
        assertEquals("card-1", MemoryStorage.localCard?.id)
        assertTrue(MemoryStorage.localCard!!.isLocal)
    }

    @Test
    fun editOfSavedCardGoesToServerWithItsId() {
        editFromCheckout(local = false, number = visa)
        // Editing a saved card keeps its server id "card-1" rather than creating a new one.
        assertEquals("card-1", checkoutCard()?.id)
        assertFalse(checkoutCard()!!.isLocal)
    }

    @Test
    fun cardRulesKeepSaveDisabledAndCanadianPostalCodeIsAccepted() {
        server.stop()
        // The server restarts with "CAN" before launch, so the company the app loads is Canadian.
        startServer("CAN")
        launch()
        val add = openFromMain()
        // This number differs from visa only in its last digit, and save stays disabled.
        add.fill("4242424242424241")
        assertFalse(add.canSave())
        add.fill(visa, expiry = "0125")
        assertFalse(add.canSave())
        add.fill(visa, zip = "k1a0b1")
        // The lower-case entry is shown upper-cased, with a space after the third character.
        assertEquals("K1A 0B1", add.field(R.id.add_payment_zipcode).editText.text.toString())
        assertTrue(add.canSave())
        // A complete Canadian postal code is not taken for an incomplete field: focus stays where it is.
        add.field(R.id.add_payment_cvc).editText.requestFocus()
        add.type(R.id.add_payment_cvc, "456")
        assertTrue(add.field(R.id.add_payment_cvc).editText.isFocused)
    }
}
