/*
 * Hosts every screen of the app in one navigation controller whose graph is built in code.
 * onCreate sets a bare FrameLayout as the host container and reuses the NavHostFragment the
 * fragment manager restored, or adds a new one. It then assigns a graph that starts at the main
 * screen. Full screens are fragment destinations and the rest are dialog destinations; the host is
 * exposed to BaseActivity as navHostFragment.
 */
package com.garrero

import android.os.Bundle
import android.widget.FrameLayout
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.dialog
import androidx.navigation.fragment.fragment
import com.garrero.modules.checkout.CheckoutFragment
import com.garrero.modules.checkout.editNameDialog.EditNameDialogFragment
import com.garrero.modules.main.MainFragment
import com.garrero.modules.navBarMenu.accountSettings.AccountSettingsDialogFragment
import com.garrero.modules.navBarMenu.authorization.login.LoginSignupDialogFragment
import com.garrero.modules.navBarMenu.authorization.resetPassword.ResetPasswordDialogFragment
import com.garrero.modules.navBarMenu.authorization.signup.SignupEmailDialogFragment
import com.garrero.modules.navBarMenu.paymentMethod.SelectPaymentMethodDialogFragment
import com.garrero.modules.navBarMenu.paymentMethod.addPaymentMethod.AddPaymentMethodDialogFragment
import com.garrero.modules.orderOptionDialog.OrderOptionDialogFragment
import com.garrero.utils.navigation.BaseActivity

/** The launcher: the navigation host with every screen, the main screen first. */
class MainActivity : BaseActivity() {
    /**
     * Set in onCreate before anything reads it; BaseActivity reaches the hosted fragments through
     * it.
     */
    override lateinit var navHostFragment: NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.nav_host_container })
        // After a configuration change or process restore the manager already holds a host under
        // this id, so reusing it avoids stacking a second host over the restored one.
        navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_container) as NavHostFragment?
            ?: NavHostFragment().also {
                // commitNow runs the transaction at once, so navController is ready on the next
                // line. Making the host the primary navigation fragment lets it take system back
                // presses.
                supportFragmentManager.beginTransaction().replace(R.id.nav_host_container, it).setPrimaryNavigationFragment(it).commitNow()
            }
        navHostFragment.navController.apply {
            // The graph is assigned on every onCreate with mainFragment as its start. Each id here
            // must match the ids the screens pass to navigate.
            graph = createGraph(R.id.nav_graph, R.id.mainFragment) {
                fragment<MainFragment>(R.id.mainFragment)
                fragment<CheckoutFragment>(R.id.checkoutFragment)
                // Dialog destinations show above the current entry, so the screen under them stays
                // on the back stack and resumes when they close.
                dialog<LoginSignupDialogFragment>(R.id.loginSignupDialogFragment)
                dialog<SignupEmailDialogFragment>(R.id.signupEmailDialogFragment)
                dialog<ResetPasswordDialogFragment>(R.id.resetPasswordDialogFragment)
                dialog<AccountSettingsDialogFragment>(R.id.accountSettingsDialogFragment)
                dialog<EditNameDialogFragment>(R.id.editNameDialogFragment)
                dialog<SelectPaymentMethodDialogFragment>(R.id.selectPaymentMethodDialogFragment)
                dialog<AddPaymentMethodDialogFragment>(R.id.addPaymentMethodDialogFragment)
                dialog<OrderOptionDialogFragment>(R.id.orderOptionDialogFragment)
            }
        }
    }
}
