/*
 * Prints the app's first screen as text, or its home screen after a login. start builds
 * MainActivity, optionally fills and submits the login form from system properties, and then walks
 * the visible view tree through printShown.
 */
package com.lorvonix.employee

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric (the README's start command, not part of the test run): starts
 * the stand-in server, launches MainActivity and prints what the screen shows; with
 * -Dlorvonix.username and -Dlorvonix.password it logs in first and prints the home.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppTest() {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val username = System.getProperty("lorvonix.username")
        if (username != null) {
            activity.findViewById<EditText>(R.id.etUsername).setText(username)
            activity.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("lorvonix.password", ""))
            activity.findViewById<Button>(R.id.btnLogin).performClick()
            // A five-second deadline ends the wait even if the loading text never hides, so the
            // screen is printed either way.
            val deadline = System.currentTimeMillis() + 5000
            waitUntil {
                activity.findViewById<TextView?>(R.id.tvLoading)?.visibility == View.GONE ||
                    System.currentTimeMillis() > deadline
            }
        }
        println("=== ${activity.title} (server ${server.baseUrl}) ===")
        printShown(activity.window.decorView)
    }

    private fun printShown(view: View) {
        // A hidden view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        // Order matters here: EditText and Button both extend TextView, so they must be matched
        // before the plain TextView branch.
        when (view) {
            is ViewGroup -> (0 until view.childCount).forEach { printShown(view.getChildAt(it)) }
            is EditText -> println("[${view.hint}: ${view.text}]")
            is Button -> println("<${view.text}>")
            is TextView -> if (view.text.isNotBlank()) println(view.text)
        }
    }
}
