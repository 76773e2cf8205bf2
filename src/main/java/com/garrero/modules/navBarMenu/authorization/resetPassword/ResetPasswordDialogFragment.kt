/*
 * Lets a user ask for a password reset email. Send checks the email field, shows the shared
 * loading modal and calls CustomerViewModel.resetPassword. The view model's serverResponse then
 * clears the modal and shows either the sent message or the server's reason on the screen.
 */
package com.garrero.modules.navBarMenu.authorization.resetPassword

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.cnsharedlibs.services.extensions.setOnSafeClickListener
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CustomerViewModel
import kotlinx.android.synthetic.main.dialog_fragment_reset_password.*

/** Password reset: asks the server to send a reset link to the email given, and shows the outcome. */
class ResetPasswordDialogFragment : BaseDialogFragment<Any>() {

    companion object {
        // This screen takes no arguments.
        val bundle: Bundle
            get() = bundleOf()
    }

    override var screenName = "Reset Password"

    private lateinit var viewModel: CustomerViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_fragment_reset_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // NewInstanceFactory builds CustomerViewModel through its no-argument constructor, scoped
        // to this dialog.
        viewModel = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory()).get(CustomerViewModel::class.java)
        viewModel.serverResponse.observe(viewLifecycleOwner) {
            // Dismissed on every response, success or failure, because the modal is not cancelable
            // and would otherwise stay over the screen.
            ModalUtils.dismissLoadingModal()
            // Comparing with true means a null flag counts as a failure and shows the reason.
            reset_password_message.text = if (it.isSuccessful == true) getString(R.string.reset_password_sent) else it.reason
            reset_password_message.visibility = View.VISIBLE
        }
        reset_password_close.setOnSafeClickListener { navController?.popBackStack() }
        reset_password_send.setOnSafeClickListener {
            if (reset_password_email.isValidEmail()) {
                reset_password_email.setError(null, false)
                ModalUtils.showLoadingModal(requireActivity())
                viewModel.resetPassword(reset_password_email.editText.text.toString())
            } else {
                // Nothing is sent for an invalid address; only the field error is shown.
                reset_password_email.setError(getString(R.string.please_enter_valid_email), true)
            }
        }
    }
}
