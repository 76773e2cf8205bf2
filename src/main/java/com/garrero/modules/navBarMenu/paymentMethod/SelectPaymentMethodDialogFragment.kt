/*
 * Shows the card stored in MemoryStorage.localCard and lets the user add one through Add Payment
 * Method. When that dialog puts its result on this screen's back-stack entry, render reads
 * localCard again and ignores the result's contents. The file also holds cardSummary, the one-line
 * card text that Checkout uses too.
 */
package com.garrero.modules.navBarMenu.paymentMethod

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.cnsharedlibs.models.PaymentMethod
import com.cnsharedlibs.services.extensions.setOnSafeClickListener
import com.garrero.R
import com.garrero.modules.navBarMenu.paymentMethod.addPaymentMethod.AddPaymentMethodDialogFragment
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.navigation.StackEntryResult
import com.garrero.utils.storage.MemoryStorage
import kotlinx.android.synthetic.main.dialog_fragment_select_payment_method.*

/** Select Payment Method: the card kept on this device; "Add card" adds one locally through Add Payment Method. */
class SelectPaymentMethodDialogFragment : BaseDialogFragment<Any>() {

    override var screenName = "Select Payment Method"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_fragment_select_payment_method, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        select_payment_close.setOnSafeClickListener { navController?.popBackStack() }
        select_payment_add.setOnSafeClickListener {
            // Passes the signed-in customer's id, or an empty string for a guest.
            navigate(R.id.addPaymentMethodDialogFragment, AddPaymentMethodDialogFragment.getBundle(MemoryStorage.getUser()?.id.orEmpty()))
        }
        // Without a navigation controller this chain yields null, nothing is observed and only the
        // first render runs.
        navController?.getBackStackEntry(R.id.selectPaymentMethodDialogFragment)?.savedStateHandle
            ?.getLiveData<StackEntryResult>(AddPaymentMethodDialogFragment::class.java.simpleName)
            ?.observe(viewLifecycleOwner) { render() }
        render()
    }

    private fun render() {
        select_payment_card.text = cardSummary(MemoryStorage.localCard)
    }
}

/** "<type> ending in <digits>", lastFour preferred over cardNumberEnding as in Add Payment Method, or "No card". */
fun Fragment.cardSummary(card: PaymentMethod?): String =
    card?.let { getString(R.string.checkout_card, it.cardType, it.lastFour ?: it.cardNumberEnding) } ?: getString(R.string.checkout_no_card)
