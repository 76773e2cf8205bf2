package com.garrero

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import android.view.KeyEvent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.cnsharedlibs.models.Phone
import com.cnsharedlibs.models.User
import com.cnsharedlibs.services.ui.views.CustomEditText
import com.garrero.utils.api.API
import backend.BackendServer
import com.garrero.utils.storage.MemoryStorage
import com.garrero.utils.ui.views.ModalUtils
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.URL
import java.time.Duration

/** Starts the backend replacement and the app as a user does; helpers to wait, find screens and take pictures. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
abstract class AppTest {
    lateinit var server: BackendServer
    lateinit var activity: MainActivity
    lateinit var controller: ActivityController<MainActivity>

    /** The backend replacement on the port of the app's api_base_url setting. */
    @Before
    fun startServer() = startServer("USA")

    fun startServer(country: String) {
        server = BackendServer(URL(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).port, country).start()
    }

    @After
    fun stopServer() {
        ModalUtils.dismissLoadingModal()
        MemoryStorage.apply { setUser(null); loggedInCredential = null; company = null; localCard = null; orderTime = null }
        server.stop()
    }

    /** The app's start (Robolectric made the application before the server was up) and the launcher. */
    fun launch(): MainActivity {
        RuntimeEnvironment.getApplication().onCreate()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        waitFor { MemoryStorage.company != null }
        return activity
    }

    fun currentDestination() = activity.navHostFragment.navController.currentDestination?.id

    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Idles the main thread until [condition] holds, while network and background work finish. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not met")
    }

    inline fun <reified T : Fragment> screen(): T? =
        activity.navHostFragment.childFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    inline fun <reified T : Fragment> waitForScreen(): T {
        waitFor { screen<T>()?.view?.isAttachedToWindow == true }
        return screen()!!
    }

    /** The app sent to the background and brought back: the activity and its screens stop and start again. */
    fun backgroundAndReturn() {
        controller.pause().stop()
        idle()
        controller.restart().resume()
        idle()
    }

    fun click(view: View) {
        view.performClick()
        idle()
    }

    /** A customer made on the server through the app's own API. */
    fun signUpOnServer(email: String, password: String = "secret123"): User =
        API.customer.signup(User(firstName = "Ann", lastName = "Lee", email = email, password = password, phone = Phone("5551234567"))).execute().body()!!

    /** A customer made on the server and signed in, as a login leaves the app. */
    fun signIn(email: String = "ann@example.com"): User = signUpOnServer(email).also {
        MemoryStorage.setUser(it)
        activity.updateViewPagerFragments()
    }

    /** The back key, as the dialog of [fragment] gets it. */
    fun back(fragment: DialogFragment) {
        fragment.requireDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    fun Fragment.field(id: Int): CustomEditText = requireView().findViewById(id)

    fun Fragment.type(id: Int, text: String) {
        field(id).editText.setText(text)
        idle()
    }

    fun Fragment.click(id: Int) = click(requireView().findViewById<View>(id))

    fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /** Taps the link [link] in the text view [id]. */
    fun Fragment.clickLink(id: Int, link: String) {
        val view = requireView().findViewById<TextView>(id)
        val text = view.text as Spanned
        text.getSpans(text.indexOf(link), text.indexOf(link) + 1, ClickableSpan::class.java).single().onClick(view)
        idle()
    }

    fun render(view: View, name: String): File {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return File("target/screenshots/$name.png").apply {
            parentFile!!.mkdirs()
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
