package com.garrero.modules.orderOptionDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cnsharedlibs.services.extensions.convertLocalDateTimeToInterval
import com.cnsharedlibs.services.extensions.convertToTimePickerDate
import com.cnsharedlibs.services.extensions.setOnSafeClickListener
import com.garrero.R
import com.garrero.utils.navigation.BaseDialogFragment
import com.garrero.utils.storage.MemoryStorage
import kotlinx.android.synthetic.main.dialog_fragment_order_option.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

class OrderOptions(var selectedTime: LocalDateTime? = null)

class SetupTimePickerViewHolder(val fragment: OrderOptionDialogFragment)

class UpdateTimePickerHoursHolder(val fragment: OrderOptionDialogFragment)

/** The order day and time: a day wheel (today and the next six days) and the chosen day's hours. */
class OrderOptionDialogFragment : BaseDialogFragment<Any>() {

    override var screenName = "Order Options"

    val orderOptions = OrderOptions(MemoryStorage.orderTime)

    /** The layout that holds the day and hour wheels. */
    lateinit var timePickerView: View

    private var days: List<LocalDate> = emptyList()

    /** The times the hour wheel shows, in its order. */
    private var hourSlots: List<LocalDateTime> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_fragment_order_option, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        timePickerView = order_option_time_picker
        timerange_datepicker.listener = { updateTimePickerHours(it) }
        order_option_close.setOnSafeClickListener { navController?.popBackStack() }
        order_option_done.setOnSafeClickListener {
            hourSlots.getOrNull(timerange_hourpicker.selectedItem)?.let { MemoryStorage.orderTime = it }
            navController?.popBackStack()
        }
        doAsync {
            val today = LocalDate.now()
            days = (0L..6L).map { today.plusDays(it) }
            val daysList = ArrayList(days.map { it.atStartOfDay().convertToTimePickerDate() })
            uiThread(SetupTimePickerViewLambda(daysList, daysList, SetupTimePickerViewHolder(this@OrderOptionDialogFragment), this))
        }
    }

    /** Loads the hours of the day at [dayIndex] (today where there is none) into the hour wheel. */
    fun updateTimePickerHours(dayIndex: Int) {
        val dates = ArrayList(days.map { it.toString() })
        doAsync {
            val slots = timeSlots(days.getOrNull(dayIndex) ?: LocalDate.now(), LocalDateTime.now())
            val hours = ArrayList(slots.map { it.convertLocalDateTimeToInterval(isTimePicker = true) })
            uiThread {
                hourSlots = slots
                UpdateTimePickerHoursLambda(hours, dates, UpdateTimePickerHoursHolder(it), this)(it)
            }
        }
    }
}

/** The 15-minute slots of [day]; for today, those from [now] rounded up to the next quarter hour. */
fun timeSlots(day: LocalDate, now: LocalDateTime): List<LocalDateTime> {
    val hour = now.truncatedTo(ChronoUnit.HOURS)
    val first = if (day == now.toLocalDate()) hour.plusMinutes(15 * ((Duration.between(hour, now).toMillis() + 899_999) / 900_000))
    else day.atStartOfDay()
    return generateSequence(first) { it.plusMinutes(15) }.takeWhile { it.toLocalDate() == day }.toList()
}
