// Stand-in for the view extensions of the maker's shared library (not served).
package com.cnsharedlibs.services.extensions

import android.graphics.Typeface
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

/** Runs [action] on a click, ignoring taps that come within [interval] ms of the last one taken. */
fun View.setOnSafeClickListener(interval: Long = 600, action: (View) -> Unit) {
    var lastClick = -interval
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick >= interval) {
            lastClick = now
            action(it)
        }
    }
}

class TextViewLinks(
    val text: String,
    val color: Int,
    val isUnderlined: Boolean = false,
    val font: Typeface? = null,
    val onClick: () -> Unit
)

/** Makes each link's text, where the view's text holds it, a clickable span in the link's colour and font. */
fun TextView.makeLinks(vararg links: TextViewLinks) {
    val spannable = SpannableString(text)
    links.forEach { link ->
        val start = text.indexOf(link.text)
        if (start < 0) return@forEach
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = link.onClick()

            override fun updateDrawState(ds: TextPaint) {
                ds.color = link.color
                ds.isUnderlineText = link.isUnderlined
                link.font?.let { ds.typeface = it }
            }
        }, start, start + link.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    movementMethod = LinkMovementMethod.getInstance()
    setText(spannable, TextView.BufferType.SPANNABLE)
}
