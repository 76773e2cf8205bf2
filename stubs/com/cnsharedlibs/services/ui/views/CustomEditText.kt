// Stand-in for the maker's shared library's labelled input field (not served): a label, an optional secondary
// label that can be tapped, the field and an error line, with the formats and checks the app's forms call.
package com.cnsharedlibs.services.ui.views

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.cnsharedlibs.services.utils.CardUtils
import com.cnsharedlibs.services.utils.PhoneUtils
import com.garrero.R
import java.time.YearMonth

class CustomEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val label = TextView(context)
    private val secondaryLabel = TextView(context)
    val editText = EditText(context)
    private val errorText = TextView(context)

    /** Tapping the secondary label runs this. */
    var onSecondaryLabelClickListener: (() -> Unit)? = null

    /** The CVC length that [limitCvc] set, or null before it runs. */
    var maxLength: Int? = null
        private set

    init {
        orientation = VERTICAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.CustomEditText)
        label.text = a.getString(R.styleable.CustomEditText_cetLabel)
        secondaryLabel.text = a.getString(R.styleable.CustomEditText_cetSecondaryLabel)
        editText.hint = a.getString(R.styleable.CustomEditText_android_hint)
        editText.inputType = a.getInt(R.styleable.CustomEditText_android_inputType, InputType.TYPE_CLASS_TEXT)
        a.getInt(R.styleable.CustomEditText_android_maxLength, 0).takeIf { it > 0 }?.let { editText.filters = arrayOf(InputFilter.LengthFilter(it)) }
        a.recycle()
        secondaryLabel.setTextColor(context.getColor(R.color.BA5))
        secondaryLabel.visibility = if (secondaryLabel.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        secondaryLabel.setOnClickListener { onSecondaryLabelClickListener?.invoke() }
        errorText.setTextColor(context.getColor(R.color.error))
        errorText.visibility = View.GONE
        addView(LinearLayout(context).apply {
            addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(secondaryLabel)
        })
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(errorText)
    }

    /** Shows [message] under the field (or no line without one) and marks the field while [isError]. */
    fun setError(message: String? = null, isError: Boolean) {
        errorText.text = message
        errorText.visibility = if (isError && !message.isNullOrEmpty()) View.VISIBLE else View.GONE
        label.setTextColor(if (isError) context.getColor(R.color.error) else Color.DKGRAY)
    }

    fun isValidEmail() = Patterns.EMAIL_ADDRESS.matcher(editText.text).matches()

    fun isValidPasword() = editText.text.length >= 8

    fun isValidPhone() = phoneNumber.length == 10

    /** The digits of the phone field. */
    val phoneNumber: String
        get() = editText.text.filter { it.isDigit() }.toString()

    /** Formats the number as it is typed and hands the digits on. */
    fun setupPhone(onChange: (String) -> Unit) {
        editText.inputType = InputType.TYPE_CLASS_PHONE
        format({ PhoneUtils.getFormattedPhoneNuber(it) }) { onChange(phoneNumber) }
    }

    /** The card number's digits, or null while the field is empty. */
    val creditCardNumber: String?
        get() = editText.text.filter { it.isDigit() }.toString().ifEmpty { null }

    val lastFour: String?
        get() = creditCardNumber?.takeLast(4)

    val isCreditCardValid: Boolean
        get() = CardUtils.isCreditCardReal(creditCardNumber.orEmpty())

    /** Keeps digits only, up to the length of the card's type, and hands on the digits and the type. */
    fun setupCreditCard(onChange: (String, String) -> Unit) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        format({ digits ->
            digits.filter { it.isDigit() }.let { it.take(if (CardUtils.getCardType(it) == "American Express") 15 else 16) }
        }) { onChange(creditCardNumber.orEmpty(), CardUtils.getCardType(creditCardNumber.orEmpty())) }
    }

    fun showShakeError() {
        setError(null, true)
        animate().translationX(16f).setDuration(50).withEndAction { animate().translationX(0f).setDuration(50) }
    }

    fun resetShakeError() = setError(null, false)

    /** Formats the expiry as "MM/YY" and hands on its digits (MMYY). */
    fun setupCreditCardExpirationDate(onChange: (String) -> Unit) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        format({ text ->
            val digits = text.filter { it.isDigit() }.take(4)
            if (digits.length > 2) "${digits.take(2)}/${digits.substring(2)}" else digits
        }) { onChange(editText.text.filter { it.isDigit() }.toString()) }
    }

    /** The expiry month, or null until four digits with a real month are typed. */
    val creditCardExpDate: YearMonth?
        get() {
            val digits = editText.text.filter { it.isDigit() }
            val month = digits.take(2).toString().toIntOrNull()
            if (digits.length != 4 || month !in 1..12) return null
            return YearMonth.of(2000 + digits.substring(2).toInt(), month!!)
        }

    /** A real month that is not past. */
    val isCreditCardExpDateValid: Boolean
        get() = creditCardExpDate?.let { !it.isBefore(YearMonth.now()) } ?: false

    private fun cvcLength(cardType: String) = if (cardType == "American Express") 4 else 3

    fun limitCvc(cardType: String) {
        maxLength = cvcLength(cardType)
        editText.filters = arrayOf(InputFilter.LengthFilter(cvcLength(cardType)))
    }

    fun isCvcValid(cardType: String) = editText.text.length == cvcLength(cardType) && editText.text.all { it.isDigit() }

    /** Takes a Canadian postal code as "A1A 1A1": letters and digits in turn, capitals, a space after the third. */
    fun setupCanadianPostalCode() {
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        editText.filters = arrayOf()
        format({ text ->
            val code = StringBuilder()
            text.uppercase().filter { it.isLetterOrDigit() }.forEach { c ->
                if (code.length < 6 && (if (code.length % 2 == 0) c in 'A'..'Z' else c.isDigit())) code.append(c)
            }
            if (code.length > 3) code.insert(3, ' ').toString() else code.toString()
        }) {}
    }

    /** Rewrites the text with [formatted] after each change, then runs [onChange]. */
    private fun format(formatted: (String) -> String, onChange: () -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            private var busy = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (busy) return
                val text = formatted(s.toString())
                if (text != s.toString()) {
                    busy = true
                    s.replace(0, s.length, text)
                    busy = false
                }
                onChange()
            }
        })
    }
}
