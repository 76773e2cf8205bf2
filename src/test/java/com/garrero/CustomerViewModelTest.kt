/*
 * Calls CustomerViewModel directly against the backend replacement and checks every ServerResponse
 * it posts: the success flag, the numeric type of each call, and the reason text when a call is
 * refused. The call helper records how many responses exist, runs the request, idles until a new
 * one arrives and returns the newest. Calls must therefore run one after another, and only after
 * the observer at the top of the test is registered.
 */
package com.garrero

import com.cnsharedlibs.models.Authentication
import com.cnsharedlibs.models.PaymentMethod
import com.cnsharedlibs.models.Phone
import com.cnsharedlibs.models.ServerResponse
import com.cnsharedlibs.models.User
import com.garrero.utils.storage.MemoryStorage
import com.garrero.viewModels.CustomerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CustomerViewModelTest : AppTest() {

    private val viewModel = CustomerViewModel()
    private val responses = mutableListOf<ServerResponse>()

    private fun call(request: () -> Unit): ServerResponse {
        val count = responses.size
        request()
        waitFor { responses.size > count }
        return responses.last()
    }

    private fun assertRefused(response: ServerResponse, type: Int, reason: String) {
        // Comparing a pair makes one failure message show both the flag and the type.
        assertEquals(false to type, response.isSuccessful to response.type)
        // The reason is passed as the assertion message, so a mismatch prints the server's text.
        assertTrue(response.reason, response.reason!!.contains(reason))
    }

    @Test
    fun callsReachServerAndRefusalsCarryReasons() {
        launch()
        viewModel.serverResponse.observeForever { responses += it }
        // Before any login, getProfile is refused with type 4.
        assertRefused(call { viewModel.getProfile() }, 4, "log in")
        val ann = User(firstName = "Ann", lastName = "Lee", email = "ann@example.com", password = "secret123", phone = Phone("5551234567"))
        assertEquals(ServerResponse(true, 8), call { viewModel.signup(ann) })
        assertRefused(call { viewModel.signup(ann) }, 8, "already exists")
        assertRefused(call { viewModel.login(Authentication(1, "ann@example.com", "nope")) }, 1, "incorrect")
        assertEquals(ServerResponse(true, 1), call { viewModel.login(Authentication(1, "ann@example.com", "secret123")) })
        // The profile is read from viewModel.user once the response is posted, not from the
        // response itself.
        assertEquals("Lee", call { viewModel.getProfile() }.let { viewModel.user.value?.lastName })

        // The customer is set before the type-9 response is posted.
        var userWhenPosted: User? = null
        // A second observer captures the user at the moment the type-9 response arrives.
        viewModel.serverResponse.observeForever { if (it.type == 9) userWhenPosted = viewModel.user.value }
        assertEquals(ServerResponse(true, 9), call { viewModel.updateProfile(user = User(firstName = "Anna", lastName = "Lee", phone = Phone("5551234567"))) })
        assertEquals("Anna", userWhenPosted?.firstName)
        assertEquals("Anna", MemoryStorage.getUser()?.firstName)
        assertEquals("ann@example.com", MemoryStorage.getUser()?.email)

        val card = PaymentMethod(null, "Visa", true, 12, 2030, false, "4242", cardNumber = "4242424242424242", cvv = "123")
        // Adding a card for another customer's id is refused with type 12.
        assertRefused(call { viewModel.addCreditCard("someone-else", card) }, 12, "another customer")
        assertEquals(ServerResponse(true, 12), call { viewModel.addCreditCard(MemoryStorage.getUser()!!.id!!, card) })
        assertNotNull(viewModel.card.value?.id)
        // The returned card has a server id but no full card number.
        assertEquals(null, viewModel.card.value?.cardNumber)

        assertRefused(call { viewModel.resetPassword("nobody@example.com") }, 13, "No account")
        assertEquals(ServerResponse(true, 13), call { viewModel.resetPassword("ann@example.com") })
        server.stop()
        // With the server stopped, a response is still posted, marked unsuccessful.
        assertEquals(false, call { viewModel.getProfile() }.isSuccessful)
    }
}
