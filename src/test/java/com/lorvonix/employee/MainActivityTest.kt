/*
 * Checks the login form in MainActivity. Correct credentials swap the form for the home layout and
 * store the username, rank and token in lorvonix_prefs. A rejected pair keeps the form and toasts
 * the server's message, and an empty field is refused on the click itself.
 */
package com.lorvonix.employee

import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    /**
     * Returns right after the click; results come from the server later, so callers wait for them.
     */
    private fun loginWith(username: String, password: String): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun goodCredentialsReachTheHomeAndStoreTheSession() {
        val activity = loginWith("ravi", "ravi@123")
        waitUntil { activity.findViewById<View>(R.id.homeLayout).visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loginForm).visibility)
        assertEquals("ravi", prefs.getString("username", null))
        assertEquals("Team Leader", prefs.getString("rank", null))
        assertTrue(prefs.getString("api_token", null)!!.isNotEmpty())
    }

    @Test
    fun wrongPasswordKeepsTheFormAndShowsTheServerMessage() {
        val activity = loginWith("ravi", "wrong")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loginForm).visibility)
        assertNull(prefs.getString("api_token", null))
    }

    @Test
    fun emptyFieldIsRefusedBeforeAnyCall() {
        // Port 1 on localhost has no listener, so a request sent there could not succeed. The
        // toast below is read without waiting, which shows the refusal happens before any call.
        System.setProperty("lorvonix.api.url", "http://127.0.0.1:1/")
        val activity = loginWith("ravi", "")
        assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<Button>(R.id.btnLogin).isEnabled)
    }
}
