package com.garrero.utils.navigation

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavController
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.findNavController
import com.garrero.R
import java.io.Serializable
import com.garrero.utils.analytics.Analytics
import com.garrero.utils.embrace.EmbraceUtils

/** The base of the app's dialog screens: navigation, results for the opener, keyboard and screen tracking. */
abstract class BaseDialogFragment<T> : DialogFragment() {

    open var screenName = ""

    /** While true, the base reports [screenName] when the view is made and its exit when it goes. */
    open var autoTrackViewScreenAnalytics = true

    val handler = Handler(Looper.getMainLooper())

    /** False after the first onStart of the screens that animate their entry or set up their view once. */
    var isFirstTime = true

    val navController: NavController?
        get() = runCatching { findNavController() }.getOrNull()

    val dialogParentActivity: DialogParentActivity?
        get() = activity as? DialogParentActivity

    /** The simple class name of the screen that opened this dialog. */
    val parentName: String? by lazy {
        when (val destination = navController?.previousBackStackEntry?.destination) {
            is FragmentNavigator.Destination -> destination.className
            is DialogFragmentNavigator.Destination -> destination.className
            else -> null
        }?.substringAfterLast('.')
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read now, while the opener is the previous back-stack entry.
        parentName
        // Screens that build no dialog of their own get the full-screen dialog theme.
        setStyle(STYLE_NORMAL, R.style.DialogTheme)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (autoTrackViewScreenAnalytics) {
            Analytics.viewScreen(screenName)
            EmbraceUtils.viewScreen(screenName)
        }
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        if (autoTrackViewScreenAnalytics) EmbraceUtils.exitScreen(screenName)
        super.onDestroyView()
    }

    override fun onDestroy() {
        (activity as? BaseActivity)?.let { if (it.activityResultReceiver == this) it.activityResultReceiver = null }
        super.onDestroy()
    }

    /** Puts the result on the opener's back-stack entry, under this screen's name, where the opener reads it. */
    fun updatePreviousStackEntry(isSuccess: Boolean, name: String, data: T? = null) {
        navController?.previousBackStackEntry?.savedStateHandle?.set(name, StackEntryResult(isSuccess, data))
    }

    fun navigate(destinationId: Int, bundle: Bundle?) {
        navController?.navigate(destinationId, bundle)
    }

    fun requestToShowKeyboard(view: View) {
        view.requestFocus()
        inputMethodManager()?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        view?.let { inputMethodManager()?.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    private fun inputMethodManager() = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

    /** The hosting activity hands the activity results it gets to this dialog's onActivityResult. */
    fun registerForActivityOnActivityResult() {
        (activity as? BaseActivity)?.activityResultReceiver = this
    }
}

/** What a dialog puts on its opener's back-stack entry. */
data class StackEntryResult(val isSuccess: Boolean, val data: Any?) : Serializable

/** The entry of [destinationId] on the back stack, or null where it is not there. */
fun NavController.safeGetBackStackEntry(destinationId: Int) =
    runCatching { getBackStackEntry(destinationId) }.getOrNull()

/** Runs [action] each time the entry of [destinationId] shows again (e.g. a dialog above it closed), while this view lives. */
fun Fragment.onBackStackEntryResumed(destinationId: Int, action: () -> Unit) {
    val entry = findNavController().getBackStackEntry(destinationId)
    val resumed = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) action() }
    entry.lifecycle.addObserver(resumed)
    viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) entry.lifecycle.removeObserver(resumed)
    })
}
