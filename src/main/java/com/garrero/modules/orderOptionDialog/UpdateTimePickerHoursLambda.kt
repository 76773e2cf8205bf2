/*
 * Fills the hour wheel with dayTimeIntervalList and moves it to the order's selected interval, but
 * only while the fragment's view is attached to a window; otherwise it does nothing.
 */
package com.garrero.modules.orderOptionDialog

import com.garrero.R
import com.cnsharedlibs.services.extensions.convertLocalDateTimeToInterval
import com.cnsharedlibs.services.ui.loopview.LoopView
import org.jetbrains.anko.AnkoAsyncContext

class UpdateTimePickerHoursLambda(val dayTimeIntervalList: ArrayList<String>, val dates: ArrayList<String>, // Not used
                                val owner: UpdateTimePickerHoursHolder,
                                val doAsyncContext: AnkoAsyncContext<OrderOptionDialogFragment>) : (OrderOptionDialogFragment) -> Unit {
    override fun invoke(fragment: OrderOptionDialogFragment) {
        if(owner.fragment.view?.isAttachedToWindow == true) {
            // An empty list gets one "ordering unavailable" entry, so the wheel always has an
            // item; this changes the caller's list itself.
            if (dayTimeIntervalList.isEmpty()) {
                dayTimeIntervalList.add(owner.fragment.resources.getString(R.string.homepage_orderingunavailable))
            }

            owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_hourpicker)?.setItems(dayTimeIntervalList)
            owner.fragment.orderOptions.selectedTime?.let {
                // first parameter keeps its default value
                val selectedInterval = dayTimeIntervalList.indexOf(it.convertLocalDateTimeToInterval(isTimePicker = true))
                // The wheel is moved only when the interval is found (index 0 or more); otherwise
                // it keeps the position it already had.
                if(selectedInterval >= 0)
                    owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_hourpicker)?.setCurrentPosition(selectedInterval)
            }
        }
    }
}
