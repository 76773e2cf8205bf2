package com.garrero.modules.checkout.editNameDialog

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
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CustomerViewModel
import com.cnsharedlibs.models.User
import com.cnsharedlibs.services.extensions.setOnSafeClickListener
import com.cnsharedlibs.services.utils.RegexLibrary.Companion.nameValidation
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.dialog_fragment_edit_name.*

@Suppress("unused", "UNUSED_PARAMETER")
class EditNameDialogFragment : BaseDialogFragment<Any>() {

    override var screenName: String = "Edit Name"
    private lateinit var viewModelProvider: ViewModelProvider
    private lateinit var viewModel: CustomerViewModel
    // Holds the text-change subscriptions added in setupInteractions; it is cleared only in
    // onDestroyView, and clear() leaves it usable for later additions.
    private val disposable = CompositeDisposable()

    // Builds the view model through its no-argument constructor.
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()

    // Builds a full-screen, top-aligned dialog with no title and no dim behind it; the layout
    // inflated in onCreateView supplies the visible content.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val layout = RelativeLayout(requireContext())
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val mDialog = Dialog(requireContext(), R.style.DialogTheme)
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.setContentView(layout)
        mDialog.window?.attributes?.gravity = Gravity.TOP
        mDialog.window?.setDimAmount(0f)
        // The light navigation bar flag is only available from API 26, so older devices get just
        // the stable layout and the light status bar.
        mDialog.window?.decorView?.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        mDialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        // Resizing the window when the keyboard opens keeps the name fields and the save button
        // reachable above it.
        mDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        mDialog.setCancelable(true)
        // Back is consumed on both down and up, but the work runs only on ACTION_UP, so one press
        // closes the dialog once. While the loading modal is showing, the press is swallowed and
        // the dialog stays open until the update response arrives.
        mDialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) { //Handle the back-button event
                if (event.action == KeyEvent.ACTION_UP) {
                    val loadingDialog = ModalUtils.loadingDialog
                    if (loadingDialog == null || !loadingDialog.isShowing) {
                        // Failure is reported to the previous back-stack entry and to the parent
                        // activity before popping, so both know the edit was abandoned.
                        updatePreviousStackEntry(false, javaClass.simpleName)
                        dialogParentActivity?.updateParentActivityWithFailure(javaClass.simpleName)
                        navController?.popBackStack()
                    }
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
        return mDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_edit_name, container, false)
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)

        // Setup runs at the first onStart only: a later one (the app back from the background)
        // would add a second response observer and refill the fields over the user's edits.
        if (!isFirstTime) return
        isFirstTime = false
        // The view model must exist before setupInteractions wires the save button. updateView
        // runs after the text subscriptions, so its setText calls pass the initial-value skip and
        // run validation. For example, a loaded first name that fails nameValidation leaves save
        // disabled and shows the error.
        setupViewModel()
        setupInteractions()
        retrieveUser()?.let { updateView(it) }
    }

    override fun onDestroyView() {
        disposable.clear()
        super.onDestroyView()
    }

    // Returns null when the argument is missing or is not a User; the key matches getBundle.
    private fun retrieveUser() = arguments?.getSerializable("modelKey") as? User
    // A missing flag means false, so the save button takes the server update path.
    private fun retrieveUpdateLocally() = arguments?.getBoolean("queryKey") ?: false

    private fun setupViewModel() {
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        viewModel = viewModelProvider.get(CustomerViewModel::class.java)

        // The observer is tied to the view lifecycle. The loading modal is dismissed for every
        // response, including failures.
        viewModel.serverResponse.observe(viewLifecycleOwner, { serverResponse ->
            ModalUtils.dismissLoadingModal()
            if (serverResponse.isSuccessful!!) {
                // 9: profile update result
                if (serverResponse.type == 9) {
                    // The saved user comes from the view model's user value, not from the text
                    // fields.
                    updatePreviousStackEntry(true, javaClass.simpleName, viewModel.user.value)
                    dialogParentActivity?.updateParentActivityWithSuccess(javaClass.simpleName, viewModel.user.value)
                    navController?.popBackStack()
                }
            } else {
                // A failed response with no reason shows the modal with an empty message.
                ModalUtils.displayInfoModal(
                        context = requireContext(),
                        message = serverResponse.reason ?: "",
                        actionButton = getString(R.string.ok))
            }
        })
    }

    // Only the first invalid field gets focus, and the first name wins. For example, a valid first
    // name with an invalid last name focuses the last name, with the cursor placed at the end of
    // its text.
    fun updateView(user: User) {
        edit_name_firstname.editText.setText(user.firstName)
        edit_name_lastname.editText.setText(user.lastName)

        when {
            !nameValidation.matches(user.firstName) -> {
                edit_name_firstname.editText.setSelection(edit_name_firstname.editText.length())
                edit_name_firstname.editText.requestFocus()
            }
            !nameValidation.matches(user.lastName) -> {
                edit_name_lastname.editText.setSelection(edit_name_lastname.editText.length())
                edit_name_lastname.editText.requestFocus()
            }
        }
    }

    private fun setupInteractions() {

        edit_name_close?.let {
            it.setOnSafeClickListener {
                updatePreviousStackEntry(false, javaClass.simpleName)
                dialogParentActivity?.updateParentActivityWithFailure(javaClass.simpleName)
                navController?.popBackStack()
            }
        }

        // A valid first name clears its error, but save is enabled only if the last name is also
        // valid. An invalid first name always disables save. The error text appears only for
        // non-empty input, so clearing the field disables save without showing an error.
        disposable.add(edit_name_firstname.editText.textChanges()
                .skipInitialValue()
                .subscribe {
                    when {
                        nameValidation.matches(it) -> {
                            edit_name_firstname.apply {
                                setError(null, false)
                            }

                            edit_name_save.apply {
                                isEnabled = isLastNameValid()
                            }
                        }
                        else -> {
                            edit_name_save.apply {
                                isEnabled = false
                            }

                            if (it.isNotEmpty()) {
                                edit_name_firstname.apply {
                                    setError(getString(R.string.special_characters_error), true)
                                }
                            }
                        }
                    }
                })

        // Mirrors the first-name handler: a valid last name enables save only when the current
        // first name also validates.
        disposable.add(edit_name_lastname.editText.textChanges()
                .skipInitialValue()
                .subscribe {
                    when {
                        nameValidation.matches(it) -> {
                            edit_name_lastname.apply {
                                setError(null, false)
                            }
                            edit_name_save.apply {
                                isEnabled = isFirstNameValid()
                            }
                        }
                        else -> {
                            edit_name_save.apply {
                                isEnabled = false
                            }

                            if (it.isNotEmpty()) {
                                edit_name_lastname.apply {
                                    setError(getString(R.string.special_characters_error), true)
                                }
                            }
                        }
                    }
                })

        edit_name_save?.let {
            it.setOnSafeClickListener {
                // In local mode, the user from the arguments (or a new User if there is none) is
                // changed in place and returned without a server call.
                if (retrieveUpdateLocally()) {
                    val user = retrieveUser() ?: User()
                    with(user) {
                        firstName = edit_name_firstname.editText.text.toString()
                        lastName = edit_name_lastname.editText.text.toString()
                    }
                    updatePreviousStackEntry(true, javaClass.simpleName, user)
                    dialogParentActivity?.updateParentActivityWithSuccess(javaClass.simpleName, user)
                    navController?.popBackStack()
                } else {
                    // In server mode, nothing happens if no user was passed. Otherwise a new User
                    // carrying only the edited names and the original phone is sent, and the
                    // result arrives through the serverResponse observer.
                    retrieveUser()?.let {
                        val user = User(
                                firstName = edit_name_firstname.editText.text.toString(),
                                lastName = edit_name_lastname.editText.text.toString(),
                                phone = it.phone)

                        // The loading modal stays up until the observer dismisses it, and it also
                        // blocks the back key in the meantime.
                        ModalUtils.showLoadingModal(requireActivity())
                        viewModel.updateProfile(user = user)
                    }
                }
            }
        }
    }

    // Reads the field's current text, so each text handler can check the other field's latest
    // value.
    private fun isFirstNameValid() =
            nameValidation.matches(edit_name_firstname.editText.text.toString())

    private fun isLastNameValid() =
            nameValidation.matches(edit_name_lastname.editText.text.toString())

    companion object {
        // The bundle keys must match retrieveUser and retrieveUpdateLocally. updateLocally
        // defaults to false, which selects the server update path.
        fun getBundle(user: User, updateLocally: Boolean = false): Bundle = bundleOf("modelKey" to user, "queryKey" to updateLocally)
    }
}
