/*
 * Collects a card number, expiry date, CVC and postal code in a full-screen dialog and turns them
 * into a PaymentMethod once every field passes its checks. onViewCreated lays out the screen
 * according to parentName, then after a 250 ms delay wires the field listeners and the view model.
 * Each field change can move focus through switchToNextIncompleteField and calls validate, which
 * rebuilds or clears validatedCard and toggles the save button. addCard either stores the card in
 * MemoryStorage and pops back, or sends it through CustomerViewModel.addCreditCard. In that second
 * case the card and serverResponse observers finish the flow.
 */
package com.garrero.modules.navBarMenu.paymentMethod.addPaymentMethod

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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garrero.R
import com.garrero.modules.checkout.CheckoutFragment
import com.garrero.modules.navBarMenu.paymentMethod.SelectPaymentMethodDialogFragment
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import com.garrero.viewModels.CustomerViewModel
import com.cnsharedlibs.models.Address
import com.cnsharedlibs.models.PaymentMethod
import com.cnsharedlibs.services.extensions.setOnSafeClickListener
import com.cnsharedlibs.services.utils.CardUtils
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.dialog_fragment_add_payment_method.*

class AddPaymentMethodDialogFragment : BaseDialogFragment<Any>() {

    override var screenName: String = "Add Payment Method"

    // Assigned in setupViewModel, which runs in the same delayed block that installs the save
    // listener, so addCard can only reach it after it is set.
    private lateinit var viewModel: CustomerViewModel
    private lateinit var viewModelProvider: ViewModelProvider
    // NewInstanceFactory builds CustomerViewModel through its no-argument constructor.
    private val viewModelFactory = ViewModelProvider.NewInstanceFactory()
    // Holds the CVC and postal-code text-change subscriptions; they are cleared in onDestroy.
    private var disposable = CompositeDisposable()

    // Rebuilt by every validate() call and non-null only while all four fields pass; addCard does
    // nothing while it is null.
    private var validatedCard: PaymentMethod? = null

    // The dialog wraps an empty RelativeLayout and fills the screen anchored at the bottom, with
    // no dimming and light system bars; it keeps the keyboard visible and resizes for it.
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val parentLayout = RelativeLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        return Dialog(requireContext(), R.style.DialogTheme).apply {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.setContentView(parentLayout)
            this.window?.attributes?.gravity = Gravity.BOTTOM
            this.window?.setDimAmount(0f)
            this.window?.apply {
                // The light navigation-bar flag exists only from API 26 (O), so older devices get
                // only the stable-layout and light status-bar flags.
                decorView.systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                } else {
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                }
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            this.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            this.setCancelable(true)
            // Only the back key's ACTION_UP pops the navigation back stack and is consumed.
            // ACTION_DOWN and other keys return false and fall through to the dialog's default
            // handling.
            this.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    navController?.popBackStack()
                    true
                } else {
                    false
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_add_payment_method, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Listeners and observers attach 250 ms after the view exists. Within that block
        // setupInteractions runs before setupViewModel.
        handler.postDelayed({
            setupInteractions()
            setupViewModel()
        }, 250 )
    }

    override fun onStart() {
        super.onStart()

        // Checkout swaps in the v_close icon and slides the dialog up and down; every other parent
        // slides it in from the right.
        if (parentName == CheckoutFragment::class.java.simpleName) {
            requireView().findViewById<ImageView>(R.id.add_payment_method_close).setImageResource(R.drawable.v_close)
            dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideupdown)
        } else {
            dialog?.window?.setWindowAnimations(R.style.dialog_animation_slideFromRight)
        }
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun retrieveUserId(): String? {
        // Reads the "modelKey" argument written by getBundle; it is null when no arguments were
        // given.
        return arguments?.getString("modelKey")
    }

    private fun retrievePaymentMethod(): PaymentMethod? {
        // Returns null when "queryKey" is absent or does not hold a PaymentMethod.
        return arguments?.getSerializable("queryKey") as? PaymentMethod
    }

    private fun setupViews() {
        // Picks one of three layouts by parentName: a local add from
        // SelectPaymentMethodDialogFragment, an edit from CheckoutFragment, or a normal add
        // otherwise.
        when (parentName) {
            SelectPaymentMethodDialogFragment::class.java.simpleName -> {
                setupLocalAddView()
            }
            CheckoutFragment::class.java.simpleName -> {
                setupEditView()
            }
            else -> {
                setupNormalAddView()
            }
        }

        requestToShowKeyboard(add_payment_cardnumber.editText)

        // The "CAN" postal format goes with the 7-character postal length that validate() and
        // switchToNextIncompleteField require for that country.
        if (MemoryStorage.company?.address?.country == "CAN")
            add_payment_zipcode.setupCanadianPostalCode()
    }

    private fun setupNormalAddView() {
        add_payment_button_divider.visibility = View.VISIBLE
        add_payment_error.visibility = View.GONE
        add_payment_authorizationcharge.visibility = View.VISIBLE
        add_payment_method_title.text = getString(R.string.add_payment_method)
        add_payment_save.text = getString(R.string.save_payment_method)
    }

    private fun setupLocalAddView() {
        add_payment_button_divider.visibility = View.GONE
        add_payment_error.visibility = View.GONE
        add_payment_authorizationcharge.visibility = View.GONE
        add_payment_method_title.text = getString(R.string.add_payment_method)
        add_payment_save.text = getString(R.string.paymentmethod_add_card)
    }

    private fun setupEditView() {
        add_payment_button_divider.visibility = View.GONE
        add_payment_error.visibility = View.VISIBLE
        add_payment_authorizationcharge.visibility = View.GONE
        add_payment_method_title.text = getString(R.string.paymentmethod_edit_payment)
        add_payment_save.text = getString(R.string.paymentmethod_add_card)

        // Shows the edited card's ending, taking lastFour and falling back to cardNumberEnding;
        // the message text is left unset when both are null.
        retrievePaymentMethod()?.apply {
            (lastFour ?: cardNumberEnding)?.also { cardNumberEnding ->
                add_payment_error.text = getString(R.string.paymentmethod_error_variable, cardNumberEnding)
            }
        }
    }

    private fun setupInteractions() {

        // 'X' Close Button
        add_payment_method_close?.setOnSafeClickListener { navController?.popBackStack() }

        // Add credit card number
        add_payment_cardnumber.setupCreditCard { creditCardNumber, cardType ->
            when {
                // A number counts as complete at 15 digits for American Express and at 16 for any
                // other type. A complete, valid number, e.g. a 16-digit Visa, moves focus on and
                // clears the shake; an invalid one shakes. validate() runs in both cases.
                cardType == "American Express" && creditCardNumber.length == 15 -> {
                    if (add_payment_cardnumber.isCreditCardValid) {
                        switchToNextIncompleteField()
                        add_payment_cardnumber.resetShakeError()
                    } else {
                        add_payment_cardnumber.showShakeError()
                    }
                    validate()
                }
                cardType != "American Express" && creditCardNumber.length == 16 -> {
                    if (add_payment_cardnumber.isCreditCardValid) {
                        switchToNextIncompleteField()
                        add_payment_cardnumber.resetShakeError()
                    } else {
                        add_payment_cardnumber.showShakeError()
                    }
                    validate()
                }
                else -> {
                    // Any other length only disables save; validatedCard keeps its value until
                    // validate() runs again.
                    add_payment_save.isEnabled = false
                }
            }

            // Called on every change, so the CVC limit follows the card type as the number is
            // typed.
            add_payment_cvc.limitCvc(cardType)
        }

        // Add card expiration date
        add_payment_expdate.setupCreditCardExpirationDate {
            // The expiry counts as complete when the callback value has 4 characters. Focus moves
            // only if the date is valid, but validate() runs either way.
            when (it.length) {
                4 -> {
                    if (add_payment_expdate.isCreditCardExpDateValid) {
                        switchToNextIncompleteField()
                    }
                    validate()
                }
                else -> add_payment_save.isEnabled = false
            }
        }

        // Add CVC
        disposable.add(add_payment_cvc.editText.textChanges().skipInitialValue().subscribe {
            // With no maxLength known the change is ignored and the save button is left as it was.
            val maxLength = add_payment_cvc.maxLength ?: return@subscribe

            if (it.length == maxLength) {
                switchToNextIncompleteField()
                validate()
            } else {
                add_payment_save.isEnabled = false
            }
        })

        // Add ZipCode
        disposable.add(add_payment_zipcode.editText.textChanges().skipInitialValue().subscribe {
            // Postal-code edits only re-validate and never move focus.
            validate()
        })

        // Add Card
        add_payment_save?.setOnSafeClickListener { addCard() }
    }

    // validatedCard is non-null only after validate() accepted the form. Local cards never go to
    // the server; server adds finish in the observers set up in setupViewModel.
    private fun addCard() {
        validatedCard?.also { paymentMethod ->

            when (parentName) {
                SelectPaymentMethodDialogFragment::class.java.simpleName -> { // Select Payment Method - Add Local Card Button
                    MemoryStorage.localCard = paymentMethod

                    updatePreviousStackEntry(true, AddPaymentMethodDialogFragment::class.java.simpleName, paymentMethod)

                    navController?.popBackStack()
                }
                CheckoutFragment::class.java.simpleName -> { // Checkout - Card Edit Workflow
                    retrievePaymentMethod()?.apply {
                        // The new card takes the id and isLocal of the card being edited, so the
                        // edited card's locality decides whether it is stored locally or sent to
                        // the server.
                        paymentMethod.id = id
                        paymentMethod.isLocal = isLocal

                        if (paymentMethod.isLocal) {
                            MemoryStorage.localCard = paymentMethod

                            updatePreviousStackEntry(true, AddPaymentMethodDialogFragment::class.java.simpleName, paymentMethod)

                            navController?.popBackStack()
                        } else {
                            ModalUtils.showLoadingModal(requireActivity())
                            // With no "modelKey" argument an empty user id is sent.
                            viewModel.addCreditCard(retrieveUserId().orEmpty(), paymentMethod)
                        }
                    }
                }
                else -> { // Add Card Button
                    ModalUtils.showLoadingModal(requireActivity())
                    viewModel.addCreditCard(retrieveUserId().orEmpty(), paymentMethod)
                }
            }
        }
    }

    // Focuses the first incomplete field in this order: number, expiry, CVC, postal code. If all
    // are complete it returns without changing focus. For example, a 16-digit non-Amex number with
    // no expiry date focuses the expiry field.
    private fun switchToNextIncompleteField() {
        val creditCardNumber = add_payment_cardnumber.creditCardNumber
        val cardType = CardUtils.getCardType(creditCardNumber.orEmpty())

        when {
            cardType == "American Express" && (creditCardNumber == null || creditCardNumber.length != 15) -> {
                add_payment_cardnumber.editText.requestFocus()
                return
            }
            cardType != "American Express" && (creditCardNumber == null || creditCardNumber.length != 16) -> {
                add_payment_cardnumber.editText.requestFocus()
                return
            }
            add_payment_expdate.creditCardExpDate == null -> {
                add_payment_expdate.editText.requestFocus()
                return
            }
            // With no maxLength the text length is compared with -1, which it can never equal, so
            // the CVC always counts as incomplete.
            add_payment_cvc.editText.text.length != (add_payment_cvc.maxLength ?: -1) -> {
                add_payment_cvc.editText.requestFocus()
                return
            }
            // The postal length check uses the company's country, as validate() does: 7 characters
            // for "CAN", 5 otherwise.
            add_payment_zipcode.editText.length().let {
                when (MemoryStorage.company?.address?.country) {
                    "CAN" -> it != 7
                    else -> it != 5
                }
            } -> {
                add_payment_zipcode.editText.requestFocus()
                return
            }
            else -> return
        }
    }

    // The card is real per CardUtils, the expiry and the CVC for this card type are valid, and the
    // postal code has exactly 7 characters for "CAN" or 5 otherwise. For example, a valid card
    // with postal code "12345" outside Canada yields a PaymentMethod and enables save.
    private fun validate() {

        val cardType = CardUtils.getCardType(add_payment_cardnumber.creditCardNumber.orEmpty())

        val isFormValid = add_payment_cardnumber.creditCardNumber.orEmpty().let { CardUtils.isCreditCardReal(it) }
                && add_payment_expdate.isCreditCardExpDateValid
                && add_payment_cvc.isCvcValid(cardType)
                && add_payment_zipcode.editText.length() == when (MemoryStorage.company?.address?.country) {
            "CAN" -> 7
            else -> 5
        }

        validatedCard = if (isFormValid)
            // Month and year come from the parsed expiry date and are null if it failed to parse.
            // The full number and the CVC travel with the card.
            PaymentMethod(
                    null,
                    cardType,
                    true,
                    add_payment_expdate.creditCardExpDate?.monthValue,
                    add_payment_expdate.creditCardExpDate?.year,
                    false,
                    add_payment_cardnumber.lastFour.orEmpty(),
                    cardNumber = add_payment_cardnumber.creditCardNumber.orEmpty(),
                    cvv = add_payment_cvc.editText.text.toString()
            ).apply {
                // The address carries only the postal code and a serverResponse of 12.
                address = Address().apply {
                    serverResponse = 12
                    zip = add_payment_zipcode.editText.text.toString()
                }
            }
        else
            null

        add_payment_save.isEnabled = isFormValid
    }

    private fun setupViewModel() {
        // Setup ViewModel
        viewModelProvider = ViewModelProvider(this, viewModelFactory)
        viewModel = viewModelProvider.get(CustomerViewModel::class.java)

        // A card posted by the view model is handed back to the previous back-stack entry, then
        // the keyboard is hidden and the dialog pops.
        viewModel.card.observe(viewLifecycleOwner, Observer {

            if (parentName == SelectPaymentMethodDialogFragment::class.java.simpleName) {
                // Carry the entered CVV over to the returned card
                it.cvv = validatedCard?.cvv.orEmpty()
            }

            updatePreviousStackEntry(true, AddPaymentMethodDialogFragment::class.java.simpleName, it)

            hideKeyboard()
            navController?.popBackStack()

        })

        // Only responses of type 12 are handled. They dismiss the loading modal that addCard
        // showed and, on failure, show the reason with an OK button. A null isSuccessful throws.
        viewModel.serverResponse.observe(viewLifecycleOwner, Observer { serverResponse ->
            if (serverResponse.type == 12) {
                ModalUtils.dismissLoadingModal()
                if (serverResponse.isSuccessful!!.not()) {
                    ModalUtils.displayInfoModal(requireContext(), message = serverResponse.reason.orEmpty(), actionButton = getString(R.string.ok))
                }
            }
        })
    }

    companion object {
        /**
         * Builds the arguments read by retrieveUserId and retrievePaymentMethod. Without a
         * paymentMethod, "queryKey" is never written, so retrievePaymentMethod returns null.
         */
        fun getBundle(userId: String, paymentMethod: PaymentMethod? = null) = Bundle().apply {
            putString("modelKey", userId)
            paymentMethod?.also {
                putSerializable("queryKey", it)
            }
        }
    }
}
