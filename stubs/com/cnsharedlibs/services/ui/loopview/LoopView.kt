// Stand-in for the maker's shared library's wheel picker (not served): a column of items, the selected one in
// the middle; dragging up or down moves the selection, which is reported to the listener.
package com.cnsharedlibs.services.ui.loopview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

class LoopView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var items: List<String> = emptyList()
        private set
    private var isLoop = true
    private var downY = 0f
    private var dragOffset = 0f

    var selectedItem = 0
        private set
    var centerTextColor = Color.BLACK
    var outerTextColor = Color.GRAY
    val paintCenterText = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    val paintOuterText = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /** Called with the new index when the user moves the selection. */
    var listener: ((Int) -> Unit)? = null

    private val itemHeight get() = paintCenterText.textSize * 2

    init {
        setTextSize(16f)
    }

    fun setTextSize(size: Float) {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.displayMetrics)
        paintCenterText.textSize = px
        paintOuterText.textSize = px * 0.9f
        requestLayout()
    }

    fun setNotLoop() {
        isLoop = false
    }

    fun setItems(list: List<String>) {
        items = ArrayList(list)
        selectedItem = selectedItem.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        invalidate()
    }

    fun setCurrentPosition(position: Int) {
        if (position in items.indices) selectedItem = position
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize((itemHeight * 5).toInt(), heightMeasureSpec))
    }

    private fun indexAt(position: Int): Int? = when {
        items.isEmpty() -> null
        isLoop -> Math.floorMod(position, items.size)
        position in items.indices -> position
        else -> null
    }

    override fun onDraw(canvas: Canvas) {
        paintCenterText.color = centerTextColor
        paintOuterText.color = outerTextColor
        val shift = (dragOffset / itemHeight).roundToInt()
        for (row in -2..2) {
            val index = indexAt(selectedItem - shift + row) ?: continue
            val paint = if (row == 0) paintCenterText else paintOuterText
            canvas.drawText(items[index], width / 2f, height / 2f + row * itemHeight + paint.textSize / 3, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_MOVE -> dragOffset = event.y - downY
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val target = indexAt(selectedItem - ((event.y - downY) / itemHeight).roundToInt())
                    ?: if (event.y > downY) 0 else items.lastIndex
                dragOffset = 0f
                if (target != selectedItem && target >= 0) {
                    selectedItem = target
                    listener?.invoke(target)
                }
            }
        }
        invalidate()
        return true
    }
}
