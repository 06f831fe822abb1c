/*
 * Exercises the EDU appointment list screen from the user's side. open builds the screen through
 * openList and waits for the first page of 10 rows. The tests then scroll for the next page,
 * search (including while an older page request is still pending), work the filter dialog's
 * cascades, and check where a tap and a long press lead.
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

/** The Appointments EDU list: load, paging, search, the filter cascades, what a row tap and a long press do. */
@RunWith(RobolectricTestRunner::class)
class AppointmentEduListTest : AppointmentNriEduTest() {

    private fun open(): Pair<AppointmentEduListActivity, RecyclerView> {
        val activity = openList(AppointmentEduListActivity::class.java)
        val rv = activity.findViewById<RecyclerView>(R.id.rvAppointmentEduList)
        waitUntil { rv.adapter!!.itemCount == 10 }
        return activity to rv
    }

    @Test
    fun loadShowsTheFirstPage() {
        val (activity, rv) = open()
        assertEquals("Kavita Rao", names(rv).first())
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tvLoading).visibility)
    }

    @Test
    fun scrollingToTheEndAppendsTheNextPage() {
        val (_, rv) = open()
        // A fixed size of 480 by 300 gives the RecyclerView a viewport, so scrollBy can reach the
        // end and bring in the next page.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 300)
        rv.scrollBy(0, 5000)
        // Page 2 adds two rows, so 10 plus 2 gives 12, with Mohan Reddy last.
        waitUntil { rv.adapter!!.itemCount == 12 }
        assertEquals("Mohan Reddy", names(rv).last())
    }

    @Test
    fun searchDropsANextPageOfTheEarlierListThatAnswersLate() {
        val (activity, rv) = open()
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 300)
        // The page-2 answer is held back until release, so it arrives after the search has shown
        // its one row and must not add to it.
        val release = hold("api/appointment_edu_list.php") { it.int("page") == 2 }
        rv.scrollBy(0, 5000)
        activity.findViewById<EditText>(R.id.etSearch).setText("reddy")
        pause()
        waitUntil { rv.adapter!!.itemCount == 1 }
        release()
        waitUntil { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("Mohan Reddy"), names(rv))
    }

    @Test
    fun searchAfterThePauseFindsARecordOnAnyPage() {
        val (activity, rv) = open()
        activity.findViewById<EditText>(R.id.etSearch).setText("reddy")
        pause()
        // Mohan Reddy is on page 2 and only page 1 was loaded, so finding him shows that the
        // search asks the server rather than filtering the loaded rows.
        waitUntil { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("Mohan Reddy"), names(rv))
    }

    @Test
    fun filterCascadesFromStateAndFromStatus() {
        val (activity, rv) = open()
        // The states load beside the first page: reopen the dialog until they are in.
        waitUntil {
            ShadowDialog.getLatestDialog()?.dismiss()
            activity.findViewById<Button>(R.id.btnFilter).performClick()
            inDialog(Spinner::class.java)[3].adapter.count > 1
        }
        val spinners = inDialog(Spinner::class.java)
        // The picks run in cascade order, each parent before the list that depends on it: spinners
        // 3 to 5, then 6 and 7.
        pick(spinners[3], "Maharashtra")
        pick(spinners[4], "Mumbai")
        pick(spinners[5], "Andheri")
        pick(spinners[6], "Appointment Fixed")
        pick(spinners[7], "Meeting Today")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { rv.adapter!!.itemCount == 2 }
        assertEquals(listOf("Kavita Rao", "Isha Verma"), names(rv))
    }

    @Test
    fun tapOpensTheDetailAndLongPressCalls() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val (activity, rv) = open()
        names(rv)
        rv.getChildAt(0).performClick()
        // The tap starts AppointmentEduDetailActivity with the first row's id, 501. The long press
        // then starts ACTION_CALL to that row's mobile.
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(AppointmentEduDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(501, detail.getIntExtra(AppointmentEduDetailActivity.EXTRA_RECORD_ID, 0))
        rv.getChildAt(0).performLongClick()
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:9820000501", call.data.toString())
    }
}
