// Stand-in for the helpers of the maker's shared library (not served).
package com.cnsharedlibs.services.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

class RegexLibrary {
    companion object {
        /** Letters, spaces, apostrophes, dots and hyphens; at least one character. */
        val nameValidation = Regex("^[\\p{L} .'-]+$")
    }
}

object PhoneUtils {
    /** "5551234567" -> "(555) 123-4567"; a partial number is formatted as far as it goes. */
    fun getFormattedPhoneNuber(number: String): String {
        val digits = number.filter { it.isDigit() }.take(10)
        return when {
            digits.length > 6 -> "(${digits.take(3)}) ${digits.substring(3, 6)}-${digits.substring(6)}"
            digits.length > 3 -> "(${digits.take(3)}) ${digits.substring(3)}"
            else -> digits
        }
    }
}

object CardUtils {
    fun getCardType(number: String): String = when {
        number.startsWith("34") || number.startsWith("37") -> "American Express"
        number.startsWith("4") -> "Visa"
        number.take(2).toIntOrNull() in 51..55 || number.take(4).toIntOrNull() in 2221..2720 -> "MasterCard"
        number.startsWith("6011") || number.startsWith("65") -> "Discover"
        else -> "Unknown"
    }

    /** The length that the card's type asks for (15 for American Express, else 16), and the Luhn check. */
    fun isCreditCardReal(number: String): Boolean {
        if (number.length != (if (getCardType(number) == "American Express") 15 else 16) || !number.all { it.isDigit() }) return false
        val sum = number.reversed().mapIndexed { i, c ->
            val d = c - '0'
            if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
        }.sum()
        return sum % 10 == 0
    }
}

object ApplicationUtils {
    fun openBrowser(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
