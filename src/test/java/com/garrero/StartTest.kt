/*
 * Stores a credential in SecureStorage before launch, then checks startup. The company loads with
 * country "USA", the default AppTest uses for the server. The remembered pair is copied into
 * MemoryStorage. Main shows "Log In", and the rendered PNG decodes at the window's width.
 */
package com.garrero

import android.graphics.BitmapFactory
import com.cnsharedlibs.services.storage.SecureStorage
import com.garrero.utils.storage.MemoryStorage
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {

    /** J11, and the README's start command: the main screen with its menu, written to target/screenshots/main.png. */
    @Test
    fun startLoadsCompanyAndRememberedCredentialAndShowsMenu() {
        // This must happen before launch, because startup reads the stored credential.
        SecureStorage(RuntimeEnvironment.getApplication()).store("ann@example.com", "secret123")
        launch()
        assertEquals("USA", MemoryStorage.company?.address?.country)
        assertEquals("ann@example.com" to "secret123", MemoryStorage.loggedInCredential)
        val main = waitForScreen<com.garrero.modules.main.MainFragment>()
        assertEquals("Log In", main.requireView().findViewById<TextView>(R.id.main_login).text.toString())
        val bytes = render(activity.window.decorView, "main").readBytes()
        assertEquals(activity.window.decorView.width, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
    }
}
