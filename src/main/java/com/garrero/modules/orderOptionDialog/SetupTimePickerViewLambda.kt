/*
 * Sets up the date and hour wheel pickers inside the fragment's timePickerView, as a function
 * object that takes the fragment. It styles the date wheel, fills it with daysList and turns off
 * looping on both wheels. It then selects the day that matches the order's selected time, or the
 * first day if there is none, and has the fragment reload the hour wheel for that day index. Fonts
 * are set last. Every step reaches the views through owner.fragment, not through the invoke
 * parameter.
 */
package com.garrero.modules.orderOptionDialog

import androidx.core.content.res.ResourcesCompat
import com.garrero.R
import com.cnsharedlibs.services.extensions.convertToTimePickerDate
import com.cnsharedlibs.services.ui.loopview.LoopView
import org.jetbrains.anko.AnkoAsyncContext
import timber.log.Timber

class SetupTimePickerViewLambda(val daysList: ArrayList<String>, val days: List<String>, // Not used
                                val owner: SetupTimePickerViewHolder,
                                val doAsyncContext: AnkoAsyncContext<OrderOptionDialogFragment>) : (OrderOptionDialogFragment) -> Unit {
    override fun invoke(fragment: OrderOptionDialogFragment) {
        // The date wheel gets its size, its two colours and no looping before its items are set;
        // the hour wheel only gets no looping and a size here, because its items come from
        // updateTimePickerHours.
        owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_datepicker)?.setTextSize(20f)
        owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_datepicker)?.centerTextColor = owner.fragment.resources.getColor(R.color.PE8, null)
        owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_datepicker)?.outerTextColor = owner.fragment.resources.getColor(R.color.PE5, null)
        owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_datepicker)?.setNotLoop()
        owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_datepicker)?.setItems(daysList)

        owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_hourpicker)?.setNotLoop()
        owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_hourpicker)?.setTextSize(20f)



        owner.fragment.orderOptions.selectedTime?.let {

            // The selected time is turned into the same text form as the daysList entries so that
            // indexOf can match it exactly; if it equals daysList[2], then selectedIndex is 2 and
            // the hours for day 2 are loaded.
            val cal = it.convertToTimePickerDate()
            // If the text is not in daysList, indexOf gives -1, and that value goes on unchanged
            // to both calls below.
            val selectedIndex = daysList.indexOf(cal)

            owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_datepicker)?.setCurrentPosition(selectedIndex)
            owner.fragment.updateTimePickerHours(selectedIndex)
        } ?: kotlin.run {
            // With no selected time, the first day (index 0) is shown and its hours are loaded.
            owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_datepicker)?.setCurrentPosition(0)
            owner.fragment.updateTimePickerHours(0)
        }

        // Only NoSuchFieldException is caught and logged; any other exception thrown while the
        // fonts are set passes up to the caller.
        try {
            owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_datepicker)?.paintCenterText?.typeface = ResourcesCompat.getFont(owner.fragment.requireContext(), R.font.lato_bold)

            owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_datepicker)?.paintOuterText?.typeface = ResourcesCompat.getFont(owner.fragment.requireContext(), R.font.lato_bold)

            owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_hourpicker)?.paintCenterText?.typeface = ResourcesCompat.getFont(owner.fragment.requireContext(), R.font.lato_bold)

            owner.fragment.timePickerView.findViewById<LoopView>(R.id.timerange_hourpicker)?.paintOuterText?.typeface = ResourcesCompat.getFont(owner.fragment.requireContext(), R.font.lato_bold)
        } catch (ex: NoSuchFieldException) {
            Timber.e(ex)
        }
    }
}
