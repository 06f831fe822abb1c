/*
 * Exercises the NRI list and detail screens reached from the Database tab's NRI card, on the five
 * NRI records the tests start from. Helpers open the list, open its filter dialog, and tap the
 * first row into a detail whose container becomes visible once it has loaded. The tests cover
 * search after the debounce, the status to sub-status cascade, and what the filter keeps when
 * reopened. They also cover a late earlier search that must not overwrite newer rows, the detail
 * tabs, calling from a long press or from Call Now, and a record removed from the server before
 * its detail loads.
 */
package com.lorvonix.employee

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DatabaseNriTest : DatabaseFragmentScreens() {

    /**
     * Five is the whole NRI table, so every test starts from the unfiltered list.
     */
    private fun list() = openList(R.id.cardNri, NriListActivity::class.java, R.id.rvNriList, 5)

    private fun NriListActivity.filter(): AlertDialog {
        findViewById<Button>(R.id.btnFilter).performClick()
        // The latest alert dialog is read at once without waiting, so the click must show the
        // filter immediately.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Taps the first row and waits until its detail has loaded. */
    private fun detail(): NriDetailActivity {
        val list = list()
        list.rv(R.id.rvNriList).getChildAt(0).performClick()
        return open(NriDetailActivity::class.java, shadowOf(list).nextStartedActivity)
            .also { d -> waitUntil { d.findViewById<View>(R.id.detailContainer).visibility == View.VISIBLE } }
    }

    @Test
    fun listShowsTheRecordsWithTheirCallingStatus() {
        val list = list()
        assertEquals("Arjun Mehta", list.customer(R.id.rvNriList, 0))
        assertEquals("Contacted / Call Back", list.rv(R.id.rvNriList).getChildAt(0).findViewById<TextView>(R.id.tvCallingStatus).text)
        assertEquals(View.GONE, list.findViewById<View>(R.id.tvLoading).visibility)
    }

    @Test
    fun searchNarrowsTheListAfterTheTypingPause() {
        val list = list()
        list.findViewById<EditText>(R.id.etSearch).setText("barclays")
        debounce()
        waitUntil { list.rows(R.id.rvNriList) == 1 }
        assertEquals("Rohit Kulkarni", list.customer(R.id.rvNriList, 0))
    }

    @Test
    fun filterByStatusLoadsItsSubStatusesAndFiltersByBoth() {
        val list = list()
        // Spinners are indexed in layout order from the base's tree walk: the third is the calling
        // status and the fourth its sub-status. Reordering the dialog's spinners breaks these
        // indexes.
        val spinners = list.filter().let { shadowOf(it).view.all<Spinner>() }
        spinners[2].setSelection(1)
        // Picking a status loads its sub-statuses asynchronously. Four entries are the placeholder
        // plus three sub-statuses, with Follow Up at index 2.
        waitUntil { spinners[3].adapter.count == 4 }
        assertEquals("Follow Up", spinners[3].adapter.getItem(2))
        spinners[3].setSelection(2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { list.rows(R.id.rvNriList) == 1 }
        assertEquals("Sneha Iyer", list.customer(R.id.rvNriList, 0))
        // Reopened, the sub-statuses load again and the applied one stays chosen for the next search.
        val again = list.filter()
        val sub = shadowOf(again).view.all<Spinner>()[3]
        val cached = sub.adapter
        // The reopened sub-status spinner gets a new adapter when the status's sub-statuses
        // reload. Waiting for the adapter object to change, rather than for a count, proves the
        // reload finished before the kept selection is checked.
        waitUntil { sub.adapter !== cached }
        assertEquals("Follow Up", sub.selectedItem)
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Searching from the reopened dialog reloads the list. Waiting for the loading view to
        // hide and then still seeing one row shows that the kept filter was sent again.
        waitUntil { list.findViewById<View>(R.id.tvLoading).visibility == View.GONE }
        assertEquals(1, list.rows(R.id.rvNriList))
        assertEquals("Sneha Iyer", list.customer(R.id.rvNriList, 0))
    }

    @Test
    fun anEarlierSearchThatAnswersLateLeavesTheNewerOnesRows() {
        val list = list()
        // Only the request whose search parameter is the first term matches the hold. The second
        // term's request passes, so its single row appears first. After release() the test checks
        // that the list still shows the newer search's record.
        val release = hold("api/nri_list.php") { it.str("search") == "barclays" }
        val search = list.findViewById<EditText>(R.id.etSearch)
        search.setText("barclays")
        debounce()
        search.setText("dbs")
        debounce()
        waitUntil { list.rows(R.id.rvNriList) == 1 }
        assertEquals("Sneha Iyer", list.customer(R.id.rvNriList, 0))
        release()
        waitUntil { list.rows(R.id.rvNriList) == 1 }
        assertEquals("Sneha Iyer", list.customer(R.id.rvNriList, 0))
    }

    @Test
    fun calledDatesShowAsTypedWhenTheFilterOpensAgain() {
        val list = list()
        // The first EditText is skipped; the next two are taken as the called-from and called-to
        // dates, typed as day-month-year.
        val dates = list.filter().let { shadowOf(it).view.all<EditText>() }
        dates[1].setText("01-05-2024")
        dates[2].setText("31-05-2024")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Two records of this data set fall inside the typed range.
        waitUntil { list.rows(R.id.rvNriList) == 2 }
        val again = list.filter()
        // drop(1) skips the same leading field, so the dates are compared exactly as typed, with
        // no reformatting.
        assertEquals(listOf("01-05-2024", "31-05-2024"), shadowOf(again).view.all<EditText>().drop(1).map { it.text.toString() })
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { list.rows(R.id.rvNriList) == 2 }
    }

    @Test
    fun tapOpensTheDetailWithProfileFirstAndSalaryUnderEmployment() {
        val d = detail()
        assertEquals("Arjun Mehta", d.text(R.id.tvCustomer))
        assertEquals("Mobile: 9811000001", d.text(R.id.tvMobile))
        // The detail opens on the profile with the employment tab GONE, and the tab button swaps
        // which of the two is hidden.
        assertEquals(View.GONE, d.findViewById<View>(R.id.tabEmployment).visibility)
        d.findViewById<Button>(R.id.btnTabEmployment).performClick()
        assertEquals(View.GONE, d.findViewById<View>(R.id.tabProfile).visibility)
        assertEquals(listOf("Country: UAE", "Gross Salary: 180000", "Net Salary: 165000"),
            listOf(R.id.tvNriCountry, R.id.tvNriGrossSalary, R.id.tvNriNetSalary).map { d.text(it) })
        assertEquals("Duration: 1m 35s", d.text(R.id.tvLastCallDuration))
    }

    @Test
    fun longPressOnARowCallsItsCustomer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val list = list()
        // Child 1 is the second row. The long press must start exactly one ACTION_CALL intent
        // carrying that row's tel: number; the null second read checks that nothing else started.
        list.rv(R.id.rvNriList).getChildAt(1).performLongClick()
        val call = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:9811000002", call.dataString)
        assertEquals(null, shadowOf(list).nextStartedActivity)
    }

    @Test
    fun callNowDialsTheRecordAndMarksTheContactPending() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val d = detail()
        d.findViewById<Button>(R.id.btnCallNow).performClick()
        val call = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:9811000001", call.dataString)
        // Call Now also records the record's name, number and id in CallSession.pendingContact,
        // compared here with a newly built Contact.
        assertEquals(Contact("Arjun Mehta", "9811000001", 4001), CallSession.pendingContact)
    }

    @Test
    fun aRecordGoneFromTheServerShowsTheServersMessage() {
        val list = list()
        // The first record is removed from the server data after the list has shown it, so the row
        // can still be tapped but its detail request finds nothing.
        server.data.getAsJsonArray("nri").remove(0)
        list.rv(R.id.rvNriList).getChildAt(0).performClick()
        val d = open(NriDetailActivity::class.java, shadowOf(list).nextStartedActivity)
        // Waits for the loading text to change from its initial value, not for a particular
        // message, and only then checks the message and that the details stay hidden.
        waitUntil { d.text(R.id.tvLoading) != "Loading..." }
        assertEquals("Record not found", d.text(R.id.tvLoading))
        assertEquals(View.GONE, d.findViewById<View>(R.id.detailContainer).visibility)
    }
}
