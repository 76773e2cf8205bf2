/*
 * A full-screen sign-up dialog that copies the first name, last name, email, phone and password
 * fields into one User, checks them in screen order and sends that User to
 * CustomerViewModel.signup. onCreateDialog builds the window, and onStart runs the one-time setup
 * in a fixed order. Storage comes first because the response observer reads it, and the view model
 * comes before the bindings because the button calls it. Text subscriptions keep the User current
 * as the user types. The observer then either saves the credentials and leaves for checkout or
 * main, or shows the server's reason.
 */
package com.garrero.modules.navBarMenu.authorization.signup

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.navigation.safeGetBackStackEntry
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CustomerViewModel
import com.cnsharedlibs.models.Phone
import com.cnsharedlibs.models.User
import com.cnsharedlibs.services.extensions.setOnSafeClickListener
import com.cnsharedlibs.services.storage.SecureStorage
import com.cnsharedlibs.services.ui.views.CustomEditText
import com.google.android.material.button.MaterialButton
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.CompositeDisposable

class SignupEmailDialogFragment : BaseDialogFragment<Any>() {

    private lateinit var secureStorage: SecureStorage
    private lateinit var viewModelProvider: ViewModelProvider
    private lateinit var viewModel: CustomerViewModel
    /**
     * Emptied in onDestroyView with clear, which disposes the field subscriptions but leaves the
     * container able to accept new ones.
     */
    private val disposable = CompositeDisposable()
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()

    /**
     * One mutable instance shared by the field subscriptions, validate's signup call and the
     * success branch that stores its email and password.
     */
    private var user = User()

    companion object {
        // No arguments are read by this screen, so the bundle is empty.
        fun getBundle() = bundleOf()
    }

    override var screenName: String = "Sign Up Email"

    /**
     * The dialog starts with an empty container and has no dim behind it. It is pinned to the top
     * at full size, and ADJUST_RESIZE shrinks the window when the keyboard opens instead of
     * covering the fields.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Initialize a new container with a new layout.
        val container = RelativeLayout(requireContext()).apply {
            layoutParams =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // Initialize a new Dialog with the container.
        return Dialog(requireContext(), R.style.DialogTheme).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(container)
            window?.attributes?.gravity = Gravity.TOP
            window?.setDimAmount(0f)
            window?.decorView?.apply {
                // The light navigation bar flag exists only from API 26, so older devices get just
                // the stable layout and light status bar.
                systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                } else {
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            setCancelable(true)
            // Back is consumed on ACTION_UP, so the navigation pop replaces the dialog's own back
            // handling. ACTION_DOWN and every other key return false and pass through.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        navController?.popBackStack()
                        return@setOnKeyListener true
                    }
                }

                return@setOnKeyListener false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_signup_email, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Set on every start, not just the first, so the slide-in animation applies whenever the
        // dialog returns.
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideFromRight)

        // Setup waits 250 ms after the first start only, so a later onStart adds no second observer
        // or subscriptions; secureStorage and viewModel are lateinit, so nothing that reads them may
        // run before this callback.
        if (!isFirstTime) return
        isFirstTime = false
        handler.postDelayed({
            setupSecureStorage()
            setupViewModel()
            setupInteractions()
        }, 250)
    }

    override fun onDestroyView() {
        disposable.clear()

        super.onDestroyView()
    }

    private fun setupSecureStorage() {
        secureStorage = SecureStorage(requireContext())
    }

    private fun setupInteractions() {
        requireView().findViewById<ImageView>(R.id.signup_email_close)?.setOnSafeClickListener {
            navController?.popBackStack()
        }

        // textChanges emits the current text as soon as it is subscribed, so user fields are
        // filled even if the user never edits a prefilled field.
        disposable.add(requireView().findViewById<CustomEditText>(R.id.signup_email_firstname).editText
            .textChanges().subscribe {
                user.firstName = it.toString()
            })

        disposable.add(requireView().findViewById<CustomEditText>(R.id.signup_email_lastname).editText
            .textChanges().subscribe {
                user.lastName = it.toString()
            })

        disposable.add(requireView().findViewById<CustomEditText>(R.id.signup_email_email).editText
            .textChanges().subscribe {
                user.email = it.toString()
            })

        disposable.add(requireView().findViewById<CustomEditText>(R.id.signup_email_password).editText
            .textChanges().subscribe {
                user.password = it.toString()
            })

        // The phone field reports through its own callback rather than a text stream, and the
        // value is wrapped in Phone before it is stored.
        requireView().findViewById<CustomEditText>(R.id.signup_email_phone).setupPhone { phone ->
            user.phone = Phone(phone)
        }

        requireView().findViewById<MaterialButton>(R.id.signup_email_button)?.setOnSafeClickListener {
            validate()
        }
    }

    private fun setupViewModel() {
        // NewInstanceFactory creates the view model with its no-argument constructor, scoped to
        // this fragment.
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        viewModel = viewModelProvider.get(CustomerViewModel::class.java)

        // Observing with viewLifecycleOwner stops delivery once the fragment's view is destroyed.
        viewModel.serverResponse.observe(viewLifecycleOwner, { serverResponse ->
            // Response type 8 is the signup result
            if (serverResponse?.isSuccessful!! && serverResponse.type == 8) {
                // A null password is stored as an empty string.
                secureStorage.store(user.email, user.password ?: "")

                // Because of &&, the pop to checkout runs only when a checkout entry is on the
                // back stack, and it keeps that entry. Without one, the stack pops back to the
                // main fragment instead. Both paths close the loading modal opened in validate.
                if (navController?.safeGetBackStackEntry(R.id.checkoutFragment) != null &&
                        navController?.popBackStack(R.id.checkoutFragment, false) != null) {
                    ModalUtils.dismissLoadingModal()
                } else {
                    navController?.popBackStack(R.id.mainFragment, false)
                    ModalUtils.dismissLoadingModal()
                }
            } else {
                // The modal shows the server's reason, or an empty message when there is none. The
                // scroll back to the top brings the first fields into view again.
                ModalUtils.displayInfoModal(requireContext(), message = serverResponse?.reason ?: "",
                    actionButton = getString(R.string.ok))
                ModalUtils.dismissLoadingModal()
                requireView().findViewById<ScrollView>(R.id.signup_email_scrollview).smoothScrollTo(0,0)
            }
        })
    }

    /**
     * Reads the widgets directly, not user, and checks first name, last name, email, phone and
     * password in that order. Each check runs only if every earlier one passed, so only the first
     * bad field gets an error, while fields that passed have theirs cleared. For example, with
     * both names filled and the email "a@" failing isValidEmail, only the email shows an error.
     * Phone and password are then left unchecked, and signup is not called.
     */
    private fun validate() {
        var isValid = true

        if (requireView().findViewById<CustomEditText>(R.id.signup_email_firstname).editText.text.isNotEmpty()) {
            requireView().findViewById<CustomEditText>(R.id.signup_email_firstname).setError(null, false)
        } else {
            isValid = false
            requireView().findViewById<CustomEditText>(R.id.signup_email_firstname).setError("Please enter your first name.", true)
        }

        if (isValid) {
            if (requireView().findViewById<CustomEditText>(R.id.signup_email_lastname).editText.text.isNotEmpty()) {
                requireView().findViewById<CustomEditText>(R.id.signup_email_lastname).setError(null, false)
            } else {
                isValid = false
                requireView().findViewById<CustomEditText>(R.id.signup_email_lastname).setError("Please enter your last name.", true)
            }

            if (isValid) {
                if (requireView().findViewById<CustomEditText>(R.id.signup_email_email).isValidEmail()) {
                    requireView().findViewById<CustomEditText>(R.id.signup_email_email).setError(null, false)
                } else {
                    isValid = false
                    requireView().findViewById<CustomEditText>(R.id.signup_email_email).setError("Please enter a valid email address.", true)
                }

                if (isValid) {
                    if (requireView().findViewById<CustomEditText>(R.id.signup_email_phone).isValidPhone()) {
                        requireView().findViewById<CustomEditText>(R.id.signup_email_phone).setError(null, false)
                    } else {
                        isValid = false
                        requireView().findViewById<CustomEditText>(R.id.signup_email_phone).setError("Please enter a valid phone number.", true)
                    }

                    if (isValid) {
                        if (requireView().findViewById<CustomEditText>(R.id.signup_email_password).isValidPasword()) {
                            requireView().findViewById<CustomEditText>(R.id.signup_email_password).setError(null, false)
                        } else {
                            isValid = false
                            requireView().findViewById<CustomEditText>(R.id.signup_email_password).setError("Password must be at least 8 characters.", true)
                        }
                    }
                }
            }
        }

        if (isValid) {
            // The loading modal is opened before the request, and both branches of the
            // serverResponse observer close it.
            ModalUtils.showLoadingModal(requireActivity())
            viewModel.signup(user)
        }
    }
}
