/*
 * Checks the Appointments NRI list against a four-row set through the base helpers. open waits
 * until the adapter holds all 4 rows. filter opens the Filter dialog, runs the given edits while
 * it shows, then presses its positive button.
 */
package com.lorvonix.employee

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Appointments NRI list: load, search, filter, the date kept in the filter, a row tap that calls. */
@RunWith(RobolectricTestRunner::class)
class AppointmentNriListTest : AppointmentNriEduTest() {

    private fun open(): Pair<AppointmentNriListActivity, RecyclerView> {
        val activity = openList(AppointmentNriListActivity::class.java)
        val rv = activity.findViewById<RecyclerView>(R.id.rvAppointmentNriList)
        // Every test starts from the full list, so a later wait on a smaller count means a new
        // reply replaced it.
        waitUntil { rv.adapter!!.itemCount == 4 }
        return activity to rv
    }

    private fun filter(activity: AppointmentNriListActivity, fill: () -> Unit) {
        activity.findViewById<Button>(R.id.btnFilter).performClick()
        fill()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun loadShowsEveryAppointment() {
        val (activity, rv) = open()
        assertEquals(listOf("Rahul Mehta", "Priya Nair", "Sameer Khan", "Anita Desai"), names(rv))
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tvLoading).visibility)
    }

    @Test
    fun searchAfterThePauseNarrowsTheList() {
        val (activity, rv) = open()
        activity.findViewById<EditText>(R.id.etSearch).setText("qatar")
        pause()
        // No shown name contains "qatar", so the single match comes from another field of Sameer
        // Khan's record.
        waitUntil { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("Sameer Khan"), names(rv))
    }

    @Test
    fun statusFilterCascadesToItsSubStatuses() {
        val (activity, rv) = open()
        filter(activity) {
            val spinners = inDialog(Spinner::class.java)
            // Spinner 3's sub-statuses depend on spinner 2, so pick waits for "Rescheduled" to
            // appear after the status is chosen.
            pick(spinners[2], "Appointment Fixed")
            pick(spinners[3], "Rescheduled")
        }
        waitUntil { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("Sameer Khan"), names(rv))
    }

    @Test
    fun reopenedFilterShowsAndResendsTheDateAsPicked() {
        val (activity, rv) = open()
        // The dialog's second EditText is the date field; with "10-03-2024" set, the list narrows
        // to 3 rows.
        filter(activity) { inDialog(EditText::class.java)[1].setText("10-03-2024") }
        waitUntil { rv.adapter!!.itemCount == 3 }
        // The reopened dialog must show the date as typed, and pressing Search again resends it.
        filter(activity) { assertEquals("10-03-2024", inDialog(EditText::class.java)[1].text.toString()) }
        // The count is already 3, so the wait is on the loading label before the rows are read
        // again.
        waitUntil { activity.findViewById<TextView>(R.id.tvLoading).visibility == View.GONE }
        assertEquals(listOf("Priya Nair", "Sameer Khan", "Anita Desai"), names(rv))
    }

    @Test
    fun tappingARowCallsTheCustomer() {
        // Permission is granted before the list opens, so the tap can start the call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val (activity, rv) = open()
        // Laying out the rows creates the child that is tapped next.
        names(rv)
        // Here a plain tap starts the call, and the pending contact keeps the row's database id,
        // 4001.
        rv.getChildAt(0).performClick()
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:9810000401", call.data.toString())
        assertEquals(4001, CallSession.pendingContact?.databaseId)
    }
}
