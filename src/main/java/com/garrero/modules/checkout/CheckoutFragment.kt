/*
 * Shows who is paying and with which card, and keeps both current as dialogs return. The name
 * comes from the signed-in customer in MemoryStorage, or else from a local guest User. The card
 * starts as MemoryStorage.localCard and is replaced by the card Add Payment Method returns.
 * Results arrive through LiveData on this screen's back-stack entry. Every change funnels into
 * render, which also runs again each time the entry resumes.
 */
package com.garrero.modules.checkout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.cnsharedlibs.models.PaymentMethod
import com.cnsharedlibs.models.User
import com.cnsharedlibs.services.extensions.setOnSafeClickListener
import com.garrero.R
import com.garrero.modules.checkout.editNameDialog.EditNameDialogFragment
import com.garrero.modules.navBarMenu.paymentMethod.addPaymentMethod.AddPaymentMethodDialogFragment
import com.garrero.modules.navBarMenu.paymentMethod.cardSummary
import com.garrero.utils.navigation.StackEntryResult
import com.garrero.utils.navigation.onBackStackEntryResumed
import com.garrero.utils.storage.MemoryStorage
import kotlinx.android.synthetic.main.fragment_checkout.*

/** Checkout: the customer's name and card, with Edit Name, Edit card and Log in. */
class CheckoutFragment : Fragment() {

    // Holds the name given while not signed in. It is replaced only by a successful Edit Name
    // result while no customer is signed in.
    private var guest = User()
    // Read once when the fragment is created, so a later change to localCard is seen here only
    // through an Add Payment Method result.
    private var card: PaymentMethod? = MemoryStorage.localCard

    // Evaluated on every access, so signing in while this screen is open switches the name from
    // the guest to the customer.
    private val user get() = MemoryStorage.getUser() ?: guest

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_checkout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val entry = findNavController().getBackStackEntry(R.id.checkoutFragment)
        // The results that Edit Name and Add Payment Method put back on this entry.
        entry.savedStateHandle.getLiveData<StackEntryResult>(EditNameDialogFragment::class.java.simpleName).observe(viewLifecycleOwner) {
            // While signed in, the result data is not kept; render reads the customer from
            // MemoryStorage instead.
            if (it.isSuccess && MemoryStorage.getUser() == null) guest = it.data as User
            render()
        }
        entry.savedStateHandle.getLiveData<StackEntryResult>(AddPaymentMethodDialogFragment::class.java.simpleName).observe(viewLifecycleOwner) {
            if (it.isSuccess) card = it.data as PaymentMethod
            render()
        }
        // Back from a dialog (e.g. Log in), the signed-in customer may have changed.
        onBackStackEntryResumed(R.id.checkoutFragment) { render() }

        checkout_edit_name.setOnSafeClickListener {
            // updateLocally is true exactly when no customer is signed in.
            findNavController().navigate(R.id.editNameDialogFragment,
                EditNameDialogFragment.getBundle(user, updateLocally = MemoryStorage.getUser() == null))
        }
        checkout_edit_card.setOnSafeClickListener {
            // A guest has no id, so an empty string is passed along with the current card.
            findNavController().navigate(R.id.addPaymentMethodDialogFragment,
                AddPaymentMethodDialogFragment.getBundle(user.id.orEmpty(), card))
        }
        checkout_login.setOnSafeClickListener { findNavController().navigate(R.id.loginSignupDialogFragment) }
        render()
    }

    private fun render() {
        // With both names empty, the joined single space trims to "" and the guest label is shown
        // instead.
        checkout_name.text = "${user.firstName} ${user.lastName}".trim().ifEmpty { getString(R.string.checkout_guest) }
        checkout_card.text = cardSummary(card)
        // Edit card stays disabled until a card exists.
        checkout_edit_card.isEnabled = card != null
        checkout_login.visibility = if (MemoryStorage.getUser() == null) View.VISIBLE else View.GONE
    }
}
