/*
 * Opens the dashboard after login and checks the welcome line, the EDU count against the server
 * table, and the NRI assigned count.
 */
package com.lorvonix.employee

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest : AppTest() {

    @Test
    fun showsTheUserAndTheCountsOfTheDatabaseTables() {
        login()
        val a = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // All texts are read only after the loading label is gone.
        waitUntil { a.findViewById<View>(R.id.tvLoading).visibility == View.GONE }
        assertEquals("Welcome, asha (Executive)", a.findViewById<TextView>(R.id.tvWelcome).text)
        assertEquals("${server.table("edu").size}", a.findViewById<TextView>(R.id.tvEduCount).text)
        assertEquals("3 Assigned to me", a.findViewById<TextView>(R.id.tvNriAssigned).text)
    }
}
