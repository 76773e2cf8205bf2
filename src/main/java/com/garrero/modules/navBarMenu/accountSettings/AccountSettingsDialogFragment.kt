/*
 * Shows a full-screen, top-anchored dialog where the signed-in customer edits first name, last
 * name, phone and the notifications switch, with the email shown read-only as a hint.
 * onCreateDialog builds the window and the back-key handling. The first onStart fills the form
 * from MemoryStorage, then wires the view model and the close button. Each user emission from
 * CustomerViewModel refills the form through updateView, which also subscribes the field watchers.
 * Save and the switch call updateProfile, and serverResponse dismisses the loading modal, then
 * either notifies the parent activity or shows the error.
 */
package com.garrero.modules.navBarMenu.accountSettings

import android.os.Bundle
import android.app.Dialog
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CustomerViewModel
import com.cnsharedlibs.models.Phone
import com.cnsharedlibs.models.User
import com.cnsharedlibs.services.extensions.setOnSafeClickListener
import com.cnsharedlibs.services.utils.PhoneUtils
import com.cnsharedlibs.services.utils.RegexLibrary
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.dialog_fragment_account_settings.view.*
import java.util.concurrent.TimeUnit

class AccountSettingsDialogFragment : BaseDialogFragment<Any>() {
    companion object {
        /**
         * Returns an empty bundle, since the dialog reads no arguments.
         */
        fun getBundle() = bundleOf()
    }

    override var screenName = "Account Info"

    private lateinit var viewModel: CustomerViewModel
    private lateinit var viewModelProvider: ViewModelProvider
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()

    /**
     * Holds the field and switch subscriptions; each updateView call adds its own set, and
     * onDestroyView clears them.
     */
    private var disposable = CompositeDisposable()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set View
        val rootView = RelativeLayout(requireContext())
        // The dialog starts with this empty full-size layout; DialogFragment then sets the view
        // returned by onCreateView as the dialog content.
        rootView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        val dialog = Dialog(requireContext(), R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(rootView)

        // Pins the window to the top with no dim, so it covers the screen rather than floating
        // over a darkened background.
        dialog.window?.attributes?.gravity = Gravity.TOP
        dialog.window?.setDimAmount(0f)
        dialog.window?.decorView?.let {
            it.systemUiVisibility =
                when {
                    // The light navigation bar flag only exists from API 26, so older devices get
                    // only the light status bar and stable layout.
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O -> View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    else -> View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
        }
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Resizing for the keyboard lets the scroll view shrink, so lower fields such as the phone
        // stay reachable while typing.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        dialog.setCancelable(true)

        // Intercept Back Button
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_UP) return@setOnKeyListener false

            // Disable back button during loading modal
            if (ModalUtils.loadingDialog?.isShowing != true) {
                // Closes through the navigation stack rather than dismiss(), so the nav
                // controller's back stack stays in step with the screen.
                navController?.popBackStack()
            }

            // Consuming the key-up stops the dialog's own cancel handling, so back either pops the
            // stack or, while the loading modal shows, does nothing.
            return@setOnKeyListener true
        }

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.dialog_fragment_account_settings, container, false)

    override fun onStart() {
        super.onStart()
        // Reapplied on every start, so the slide animation also holds after the dialog returns
        // from the background.
        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        // Setup runs at the first onStart only: a later one would add second observers and refill
        // the form over the user's edits.
        if (!isFirstTime) return
        isFirstTime = false
        // With no cached user the fields stay empty until the view model's user emits.
        if (MemoryStorage.getUser() != null) {
            updateView(MemoryStorage.getUser()!!)
        }
        setupViews()
        setupViewModel()
        setupInteractions()
    }

    override fun onDestroyView() {
        disposable.clear()
        super.onDestroyView()
    }

    private fun setupViews() {
        // The email cannot be edited here; updateView only puts it in the hint.
        view!!.account_settings_email.editText.apply {
            isFocusable = false
            isClickable = false
        }
    }

    private fun setupViewModel() {
        // Scoped to this fragment, so each dialog instance gets its own CustomerViewModel created
        // through its no-argument constructor.
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        viewModel = viewModelProvider.get(CustomerViewModel::class.java)

        viewModel.user.observe(viewLifecycleOwner, Observer { user ->
            updateView(user)
        })

        viewModel.serverResponse.observe(viewLifecycleOwner, { response ->
            ModalUtils.dismissLoadingModal()

            // isSuccessful is nullable, and a null value throws here.
            when (response.isSuccessful!!) {
                true -> {
                    MemoryStorage.getUser()?.let {
                        // Reports the cached MemoryStorage user, not the response, tagged with
                        // this class's simple name.
                        dialogParentActivity?.updateParentActivityWithSuccess(javaClass.simpleName, it)
                    }

                    // Only responses of type 9 close the dialog; other successes, such as a plain
                    // switch change, leave it open.
                    if (response.type == 9) {
                        navController?.popBackStack()
                    }
                }

                false -> {
                    ModalUtils.displayInfoModal(
                        requireContext(), message = response.reason ?: "",
                        actionButton = getString(R.string.ok)
                    )
                    // Scrolls back to the top so the user sees the form from its first field after
                    // the error modal.
                    view!!.account_settings_scrollview.smoothScrollTo(0, 0)
                }
            }
        })

        viewModel.getProfile()
    }

    /**
     * Runs with the cached user from onStart and again on every viewModel.user emission, and
     * rewrites all fields each time.
     */
    fun updateView(user: User) {
        view!!.account_settings_firstname.editText.setText(user.firstName)
        view!!.account_settings_firstname.editText.setSelection(view!!.account_settings_firstname.editText.length())
        view!!.account_settings_lastname.editText.setText(user.lastName)
        view!!.account_settings_email.editText.hint = user.email
        view!!.account_settings_phone.editText.setText(PhoneUtils.getFormattedPhoneNuber(user.phone.number))

        view!!.account_settings_promotions_info.text = getString(R.string.promotions_info, getString(R.string.app_name))

        // The switch shows opted in, so isOptout = true leaves it unchecked.
        view!!.account_settings_notifications.isChecked = !user.isOptout

        postUpdateInteractions()
    }

    private fun setupInteractions() {
        // Close modal interaction
        view!!.account_settings_close?.let { closeBtn ->
            closeBtn.setOnSafeClickListener {
                navController?.popBackStack()
            }
        }
    }

    private fun postUpdateInteractions() {
        // skipInitialValue keeps the subscription from firing for the text already present, so
        // only later changes recompute the save button.
        disposable.add(
            view!!.account_settings_firstname.editText.textChanges()
                .skipInitialValue()
                .subscribe {
                    // An empty field disables save without showing an error; the error text
                    // appears only for non-empty invalid input.
                    if (!isFirstNameValid()) {
                        view!!.account_settings_save.isEnabled = false
                        if (it.isNotEmpty())
                            view!!.account_settings_firstname.setError(getString(R.string.special_characters_error), true)
                    } else {
                        view!!.account_settings_firstname.setError(null, false)
                        // Save turns on only when all three fields are valid and at least one
                        // differs from viewModel.user, so typing "Ann" back over a saved "Ann"
                        // leaves it disabled.
                        view!!.account_settings_save.isEnabled =
                            isLastNameValid() && isPhoneNumberValid() && didNamesOrNumberChange()
                    }
                }
        )

        disposable.add(
            view!!.account_settings_lastname.editText.textChanges()
                .skipInitialValue()
                .subscribe {
                    // The same regex and empty-field rule as isFirstNameValid, checked against the
                    // emitted text.
                    if (!RegexLibrary.nameValidation.matches(it)) {
                        view!!.account_settings_save.isEnabled = false
                        if (it.isNotEmpty())
                            view!!.account_settings_lastname.setError(getString(R.string.special_characters_error), true)
                    } else {
                        view!!.account_settings_lastname.setError(null, false)
                        view!!.account_settings_save.isEnabled =
                            isFirstNameValid() && isPhoneNumberValid() && didNamesOrNumberChange()
                    }
                }
        )

        // The phone view calls this back on its own changes, applying the same
        // all-valid-and-changed rule.
        view!!.account_settings_phone.setupPhone {
            view!!.account_settings_save.isEnabled =
                isPhoneNumberValid() && isFirstNameValid() && isLastNameValid() && didNamesOrNumberChange()
        }

        // Notifications opt-out interaction; debounce emits off the main thread
        disposable.add(
            view!!.account_settings_notifications.clicks()
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Rapid toggles within 500 ms send one request, built from the current field
                    // text rather than the saved profile, so unsaved name or phone edits are sent
                    // too.
                    activity?.runOnUiThread {
                        val user = User(
                            firstName = view!!.account_settings_firstname.editText.text.toString(),
                            lastName = view!!.account_settings_lastname.editText.text.toString(),
                            isOptout = !view!!.account_settings_notifications.isChecked,
                            phone = Phone(view!!.account_settings_phone.phoneNumber)
                        )
                        ModalUtils.showLoadingModal(requireActivity())
                        viewModel.updateProfile(user = user)
                    }
                }
        )

        // Save profile interaction
        view!!.account_settings_save?.let { saveBtn ->
            saveBtn.setOnSafeClickListener {
                // Unlike the switch request, this User sets no isOptout value.
                val user = User(
                    firstName = view!!.account_settings_firstname.editText.text.toString(),
                    lastName = view!!.account_settings_lastname.editText.text.toString(),
                    phone = Phone(view!!.account_settings_phone.phoneNumber)
                )
                ModalUtils.showLoadingModal(requireActivity())
                viewModel.updateProfile(user = user)
            }
        }
    }

    private fun isFirstNameValid(): Boolean {
        val value = view!!.account_settings_firstname.editText.text.toString()
        // Both checks are needed: the field must match the name regex and also be non-empty.
        return RegexLibrary.nameValidation.matches(value) && value.isNotEmpty()
    }

    private fun isLastNameValid(): Boolean {
        val value = view!!.account_settings_lastname.editText.text.toString()
        return RegexLibrary.nameValidation.matches(value) && value.isNotEmpty()
    }

    private fun isPhoneNumberValid(): Boolean {
        return view!!.account_settings_phone.isValidPhone()
    }

    /**
     * If viewModel.user has no value yet, each right-hand side is null, so any text counts as
     * changed and this returns true.
     */
    private fun didNamesOrNumberChange(): Boolean {
        return view!!.account_settings_firstname.editText.text.toString() != viewModel.user.value?.firstName ||
                view!!.account_settings_lastname.editText.text.toString() != viewModel.user.value?.lastName ||
                view!!.account_settings_phone.phoneNumber != viewModel.user.value?.phone?.number
    }
}
