package com.garrero.modules.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.cnsharedlibs.services.extensions.setOnSafeClickListener
import com.garrero.R
import com.garrero.modules.navBarMenu.paymentMethod.addPaymentMethod.AddPaymentMethodDialogFragment
import com.garrero.utils.navigation.onBackStackEntryResumed
import com.garrero.utils.storage.MemoryStorage
import kotlinx.android.synthetic.main.fragment_main.*

/** The main screen: its menu opens Log in or Account settings, the payment screens, the order time and Checkout. */
class MainFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        main_login.setOnSafeClickListener { findNavController().navigate(R.id.loginSignupDialogFragment) }
        main_account.setOnSafeClickListener { findNavController().navigate(R.id.accountSettingsDialogFragment) }
        main_payment_methods.setOnSafeClickListener { findNavController().navigate(R.id.selectPaymentMethodDialogFragment) }
        main_add_payment.setOnSafeClickListener {
            findNavController().navigate(R.id.addPaymentMethodDialogFragment,
                AddPaymentMethodDialogFragment.getBundle(MemoryStorage.getUser()?.id.orEmpty()))
        }
        main_order_time.setOnSafeClickListener { findNavController().navigate(R.id.orderOptionDialogFragment) }
        main_checkout.setOnSafeClickListener { findNavController().navigate(R.id.checkoutFragment) }
        updateMenu()
        // Back from a dialog (e.g. Sign up or Account settings), the signed-in customer may have changed.
        onBackStackEntryResumed(R.id.mainFragment) { updateMenu() }
    }

    /** Shows Account settings and the customer's name while signed in, else Log in. */
    fun updateMenu() {
        val user = MemoryStorage.getUser()
        main_title.text = user?.let { getString(R.string.main_greeting, it.firstName) } ?: getString(R.string.app_name)
        main_login.visibility = if (user == null) View.VISIBLE else View.GONE
        main_account.visibility = if (user == null) View.GONE else View.VISIBLE
    }
}
