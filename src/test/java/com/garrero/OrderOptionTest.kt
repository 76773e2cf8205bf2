/*
 * Exercises the order-time picker. Its day wheel lists seven days starting today. Its time wheel
 * lists the quarter-hour slots from timeSlots. The chosen time is stored in
 * MemoryStorage.orderTime and selected again when the picker reopens. drag imitates a finger flick
 * on a LoopView, and the timeSlots rounding rules are also checked directly, without the UI.
 */
package com.garrero

import android.os.SystemClock
import android.view.MotionEvent
import com.cnsharedlibs.services.extensions.convertToTimePickerDate
import com.cnsharedlibs.services.ui.loopview.LoopView
import com.garrero.modules.main.MainFragment
import com.garrero.modules.orderOptionDialog.OrderOptionDialogFragment
import com.garrero.modules.orderOptionDialog.UpdateTimePickerHoursHolder
import com.garrero.modules.orderOptionDialog.UpdateTimePickerHoursLambda
import com.garrero.modules.orderOptionDialog.timeSlots
import com.garrero.utils.storage.MemoryStorage
import org.jetbrains.anko.AnkoAsyncContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.ref.WeakReference
import java.time.LocalDate
import java.time.LocalDateTime

class OrderOptionTest : AppTest() {

    private fun openPicker(): OrderOptionDialogFragment {
        waitForScreen<MainFragment>().click(R.id.main_order_time)
        val picker = waitForScreen<OrderOptionDialogFragment>()
        // The hour wheel is filled after the dialog is shown, so the test waits for items before
        // using it.
        waitFor { wheel(picker, R.id.timerange_hourpicker).items.isNotEmpty() }
        return picker
    }

    private fun wheel(picker: OrderOptionDialogFragment, id: Int) = picker.requireView().findViewById<LoopView>(id)

    /** A drag up by [rows] rows, as a finger moves the wheel. */
    private fun drag(wheel: LoopView, rows: Int) {
        val time = SystemClock.uptimeMillis()
        // The end point is two text heights per row above y=100; for example, a text size of 20
        // and 3 rows give 100 - 120 = -20.
        val up = 100f - rows * wheel.paintCenterText.textSize * 2
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 100f, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, up, 0))
    }

    @Test
    fun pickDayAndTimeKeepsItForNextOpening() {
        launch()
        val picker = openPicker()
        val today = LocalDate.now()
        assertEquals((0L..6L).map { today.plusDays(it).atStartOfDay().convertToTimePickerDate() }, wheel(picker, R.id.timerange_datepicker).items)
        val todaySlots = timeSlots(today, LocalDateTime.now()).size
        // The wheel may hold one item more than timeSlots gives for now.
        assertTrue(wheel(picker, R.id.timerange_hourpicker).items.size in todaySlots..todaySlots + 1)

        drag(wheel(picker, R.id.timerange_datepicker), 2)
        // A day after today has 24 × 4 = 96 slots, starting at midnight.
        waitFor { wheel(picker, R.id.timerange_hourpicker).items.size == 96 }
        assertEquals("12:00 AM", wheel(picker, R.id.timerange_hourpicker).items.first())
        drag(wheel(picker, R.id.timerange_hourpicker), 3)
        picker.click(R.id.order_option_done)
        // Three rows down from "12:00 AM" is the 0:45 slot on the day two rows down.
        assertEquals(today.plusDays(2).atTime(0, 45), MemoryStorage.orderTime)

        val reopened = openPicker()
        assertEquals(2, wheel(reopened, R.id.timerange_datepicker).selectedItem)
        // The hour selection is restored after the hours load, hence the wait.
        waitFor { wheel(reopened, R.id.timerange_hourpicker).selectedItem == 3 }
    }

    @Test
    fun slotsAreQuarterHoursFromNowRoundedUp() {
        val day = LocalDate.of(2026, 3, 1)
        // 10:00:01 rounds up to 10:15, while exactly 10:15 is kept as the first slot.
        assertEquals(day.atTime(10, 15), timeSlots(day, day.atTime(10, 0, 1)).first())
        assertEquals(day.atTime(10, 15), timeSlots(day, day.atTime(10, 15)).first())
        assertEquals(day.atTime(23, 45), timeSlots(day, day.atTime(10, 0, 1)).last())
        // The day after the current time's day has all 96 slots.
        assertEquals(96, timeSlots(day.plusDays(1), day.atTime(10, 0)).size)
        // After 23:45 no quarter hour remains, so the list is empty.
        assertTrue(timeSlots(day, day.atTime(23, 46)).isEmpty())
    }

    @Test
    fun dayWithoutHoursShowsOrderingUnavailable() {
        launch()
        val picker = openPicker()
        // Calling the update lambda with two empty lists forces the case of a day with no hours.
        UpdateTimePickerHoursLambda(arrayListOf(), arrayListOf(), UpdateTimePickerHoursHolder(picker), AnkoAsyncContext(WeakReference(picker)))(picker)
        assertEquals(listOf(activity.getString(R.string.homepage_orderingunavailable)), wheel(picker, R.id.timerange_hourpicker).items)
    }
}
