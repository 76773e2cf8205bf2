/*
 * Lets the app's activities receive dialog outcomes and forward activity results to one registered
 * fragment. Success and failure become the activity result, carrying the dialog's name and, for
 * success, data when it is Serializable. updateViewPagerFragments refreshes any MainFragment
 * hosted in the navigation host.
 */
package com.garrero.utils.navigation

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.garrero.modules.main.MainFragment
import java.io.Serializable

/** The activity a dialog reports its outcome to. */
interface DialogParentActivity {
    fun updateParentActivityWithSuccess(name: String, data: Any?)
    fun updateParentActivityWithFailure(name: String)
}

abstract class BaseActivity : AppCompatActivity(), DialogParentActivity {

    /** The dialog that asked for the activity results (registerForActivityOnActivityResult). */
    var activityResultReceiver: Fragment? = null

    abstract val navHostFragment: Fragment

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the one registered fragment receives results; with none registered they are
        // dropped.
        activityResultReceiver?.onActivityResult(requestCode, resultCode, data)
    }

    /** The main screen reads the signed-in customer again. */
    fun updateViewPagerFragments() {
        // Only direct children of the host are searched, so a MainFragment nested deeper is not
        // refreshed.
        navHostFragment.childFragmentManager.fragments.filterIsInstance<MainFragment>().forEach { it.updateMenu() }
    }

    override fun updateParentActivityWithSuccess(name: String, data: Any?) {
        // Data that is not Serializable is put as null, so only the name reaches the caller.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_NAME, name).putExtra(EXTRA_DATA, data as? Serializable))
    }

    override fun updateParentActivityWithFailure(name: String) {
        setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_NAME, name))
    }

    companion object {
        const val EXTRA_NAME = "name"
        const val EXTRA_DATA = "data"
    }
}
