/*
 * Checks the EDU appointment detail screen as reached from its list. openFirst opens the list,
 * taps the first row and builds the detail from the intent that tap started. The tests then check
 * the two tabs and their contents, that Call Now places the call and sets the pending contact, and
 * that an unknown record id shows the server's message.
 */
package com.lorvonix.employee

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Appointments EDU detail: its tabs and lists, Call Now, an unknown record. */
@RunWith(RobolectricTestRunner::class)
class AppointmentEduDetailTest : AppointmentNriEduTest() {

    /** Opens the EDU list and taps its first row (Kavita Rao), as a user reaches the detail. */
    private fun openFirst(): AppointmentEduDetailActivity {
        val list = openList(AppointmentEduListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rvAppointmentEduList)
        waitUntil { rv.adapter!!.itemCount > 0 }
        names(rv)
        rv.getChildAt(0).performClick()
        // Robolectric does not start the activity itself, so it is built from the intent the tap
        // recorded.
        val detail = Robolectric.buildActivity(AppointmentEduDetailActivity::class.java,
            shadowOf(list).nextStartedActivity).setup().get()
        waitUntil { detail.findViewById<View>(R.id.detailContainer).visibility == View.VISIBLE }
        return detail
    }

    /**
     * Flattens a view into text with one line per TextView, in layout order: a row holding
     * TextViews "A" and "B" gives "A\nB\n". Any other container must be a LinearLayout, or the
     * cast throws.
     */
    private fun texts(container: View): String =
        if (container is TextView) container.text.toString() + "\n"
        else (0 until (container as LinearLayout).childCount).joinToString("") { texts(container.getChildAt(it)) }

    @Test
    fun loadShowsTheProfileFirstAndTheStatusHistory() {
        val detail = openFirst()
        assertEquals("Kavita Rao", detail.findViewById<TextView>(R.id.tvCustomer).text.toString())
        assertEquals("Mobile: 9820000501", detail.findViewById<TextView>(R.id.tvMobile).text.toString())
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tabProfile).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tabStatus).visibility)
        detail.findViewById<Button>(R.id.btnTabStatus).performClick()
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tabStatus).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tabProfile).visibility)
        val history = detail.findViewById<LinearLayout>(R.id.statusHistoryContainer)
        assertEquals(2, history.childCount)
        // Only the start of the first entry is checked, so lines after the remark may vary.
        assertTrue(texts(history.getChildAt(0)).startsWith("Documents Pending / KYC Pending\nHDFC Bank · Business Loan\nPAN copy awaited\n"))
        assertTrue(texts(detail.findViewById(R.id.bankAccountContainer)).contains("IFSC Code: HDFC0000123"))
        assertTrue(texts(detail.findViewById(R.id.relationBankContainer)).contains("Loan Account Number: LBMUM0001234"))
    }

    @Test
    fun callNowCallsTheCustomer() {
        // The permission is granted before opening, so the tap leads straight to an ACTION_CALL
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val detail = openFirst()
        detail.findViewById<Button>(R.id.btnCallNow).performClick()
        val call = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:9820000501", call.data.toString())
        // Besides the intent, the call leaves CallSession.pendingContact set to the record's
        // database id.
        assertEquals(5001, CallSession.pendingContact?.databaseId)
    }

    @Test
    fun unknownRecordShowsTheServerMessage() {
        login()
        val detail = Robolectric.buildActivity(AppointmentEduDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), AppointmentEduDetailActivity::class.java)
                .putExtra(AppointmentEduDetailActivity.EXTRA_RECORD_ID, 999)).setup().get()
        val tvLoading = detail.findViewById<TextView>(R.id.tvLoading)
        // When the record is missing, the loading text is replaced rather than hidden, so the wait
        // ends once it stops reading "Loading...".
        waitUntil { tvLoading.text.toString() != "Loading..." }
        assertEquals("Record not found", tvLoading.text.toString())
    }
}
