/*
 * Checks the Database EDU list and detail through the DatabaseFragmentScreens helpers. It covers
 * paging, a delayed search, the filter whose Call Back sub-status reveals callback dates, a stale
 * page reply, the detail tabs, calls from a row and from Call Now, and updating a call log's
 * calling status. list opens the list from the EDU card, and detail taps its first row and waits
 * for the detail to load. updateDialog reaches the Update Calling Status dialog through a call
 * log's menu. Each step that loads ends in a wait on the rows, views or toast it should change.
 */
package com.lorvonix.employee

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DatabaseEduTest : DatabaseFragmentScreens() {

    private fun list() = openList(R.id.cardEdu, EduListActivity::class.java, R.id.rvEduList, 10)

    /** Taps the first row and waits until its detail has loaded. */
    private fun detail(): EduDetailActivity {
        val list = list()
        list.rv(R.id.rvEduList).getChildAt(0).performClick()
        // The detail is built from the intent the row tap started, so it opens the tapped record.
        return open(EduDetailActivity::class.java, shadowOf(list).nextStartedActivity)
            .also { d -> waitUntil { d.findViewById<View>(R.id.detailContainer).visibility == View.VISIBLE } }
    }

    /** Opens Update Calling Status from the first call log's ⋮ menu; returns its four spinners. */
    private fun EduDetailActivity.updateDialog(): List<Spinner> {
        val log = findViewById<LinearLayout>(R.id.callLogsContainer).getChildAt(0) as ViewGroup
        // Child 1 of the log row is the ⋮ button, and clicking it shows the popup menu.
        log.getChildAt(1).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The shadow's listener is called with item id 1, the same path as choosing that menu
        // entry.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(1))
        // Spinners come back in layout order, which callers destructure as loan, bank, status and
        // sub status.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view.all<Spinner>()
    }

    @Test
    fun listShowsTheFirstPageAndTheNextOnScroll() {
        val list = list()
        assertEquals("Kavita Rao", list.customer(R.id.rvEduList, 0))
        // Scrolling 5000 pixels reaches the end and starts the next page, taking the list to 12
        // rows.
        list.rv(R.id.rvEduList).scrollBy(0, 5000)
        waitUntil { list.rows(R.id.rvEduList) == 12 }
    }

    @Test
    fun searchNarrowsTheListAfterTheTypingPause() {
        val list = list()
        list.findViewById<EditText>(R.id.etSearch).setText("college")
        debounce()
        waitUntil { list.rows(R.id.rvEduList) == 3 }
        assertEquals("Deepa Menon", list.customer(R.id.rvEduList, 0))
    }

    @Test
    fun callBackSubStatusOpensCallBackDatesThatFilterTheList() {
        val list = list()
        list.findViewById<Button>(R.id.btnFilter).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val spinners = shadowOf(dialog).view.all<Spinner>()
        // The parent of the fourth EditText holds the callback date fields, so its visibility
        // tells whether they are shown.
        val callBack = shadowOf(dialog).view.all<EditText>()[3].parent as View
        spinners[0].setSelection(1)
        // Choosing a status loads its sub-statuses; 4 items means they have arrived. The dates
        // stay hidden until a sub-status asks for them.
        waitUntil { spinners[1].adapter.count == 4 }
        assertEquals(View.GONE, callBack.visibility)
        spinners[1].setSelection(1)
        waitUntil { callBack.visibility == View.VISIBLE }
        // Pairs the EditTexts from the fourth on with a from date and a to date. zip stops at the
        // shorter list, so only two fields are filled.
        shadowOf(dialog).view.all<EditText>().drop(3).zip(listOf("01-06-2024", "30-06-2024")).forEach { (e, t) -> e.setText(t) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { list.rows(R.id.rvEduList) == 1 }
        assertEquals("Deepa Menon", list.customer(R.id.rvEduList, 0))
        // Opened again, the status's sub-statuses load again and the applied one stays chosen, so
        // Search again finds the same row.
        fun reopened(): AlertDialog {
            list.findViewById<Button>(R.id.btnFilter).performClick()
            val sub = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view.all<Spinner>()[1]
            val cached = sub.adapter
            waitUntil { sub.adapter !== cached }
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        // Presses Search, waits for loading to end, checks the row count and returns the first
        // customer.
        fun AlertDialog.search(rows: Int): String {
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { list.findViewById<View>(R.id.tvLoading).visibility == View.GONE }
            assertEquals(rows, list.rows(R.id.rvEduList))
            return list.customer(R.id.rvEduList, 0)
        }
        val again = reopened()
        assertEquals("Call Back", shadowOf(again).view.all<Spinner>()[1].selectedItem)
        assertEquals("Deepa Menon", again.search(1))
        // Another sub-status hides the callback dates, and they are no longer sent.
        val third = reopened()
        // Sub-status 3 is not Call Back, so the date fields hide and the search runs without them,
        // giving 2 rows.
        shadowOf(third).view.all<Spinner>()[1].setSelection(3)
        waitUntil { (shadowOf(third).view.all<EditText>()[3].parent as View).visibility == View.GONE }
        assertEquals("Anita Joshi", third.search(2))
    }

    @Test
    fun searchDropsANextPageOfTheEarlierListThatAnswersLate() {
        val list = list()
        // Holds page 2 until release, so the search reply lands before it; the count must still be
        // 3 afterwards.
        val release = hold("api/edu_list.php") { it.int("page") == 2 }
        list.rv(R.id.rvEduList).scrollBy(0, 5000)
        list.findViewById<EditText>(R.id.etSearch).setText("college")
        debounce()
        waitUntil { list.rows(R.id.rvEduList) == 3 }
        release()
        waitUntil { list.rows(R.id.rvEduList) == 3 }
        assertEquals("Deepa Menon", list.customer(R.id.rvEduList, 0))
    }

    @Test
    fun tapOpensTheDetailWithProfileFirstAndInstituteUnderEmployment() {
        val d = detail()
        assertEquals("Kavita Rao", d.text(R.id.tvCustomer))
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.tabProfile).visibility)
        d.findViewById<Button>(R.id.btnTabEmployment).performClick()
        assertEquals("Institute: School", d.text(R.id.tvInstitute))
        assertEquals(View.GONE, d.findViewById<View>(R.id.tabProfile).visibility)
        // A last call of 60 seconds shows as "1m 0s".
        assertEquals("Duration: 1m 0s", d.text(R.id.tvLastCallDuration))
    }

    @Test
    fun longPressOnARowCallsItsCustomer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val list = list()
        list.rv(R.id.rvEduList).getChildAt(1).performLongClick()
        val call = shadowOf(list).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:9822000002", call.dataString)
        // A long press starts only the call; no detail is opened after it.
        assertEquals(null, shadowOf(list).nextStartedActivity)
    }

    @Test
    fun callNowDialsTheRecordAndMarksTheContactPending() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val d = detail()
        d.findViewById<Button>(R.id.btnCallNow).performClick()
        val call = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:9822000001", call.dataString)
        // Call Now marks the contact pending with the record's database id, 5001, so the end of
        // the call can be logged against it.
        assertEquals(Contact("Kavita Rao", "9822000001", 5001), CallSession.pendingContact)
    }

    @Test
    fun updatingTheCallingStatusShowsTheNewStatusAfterTheReload() {
        val d = detail()
        // The first log view is kept so its replacement after the reload can be detected.
        val shown = d.findViewById<LinearLayout>(R.id.callLogsContainer).getChildAt(0)
        val (loan, bank, status, sub) = d.updateDialog()
        // The dialog opens on the log's current status.
        assertEquals("Contacted", status.selectedItem)
        status.setSelection(1)
        // The sub-status list has reloaded for the new status once its first item is "Switched
        // Off".
        waitUntil { sub.adapter.count > 0 && sub.adapter.getItem(0) == "Switched Off" }
        sub.setSelection(1)
        loan.setSelection(2)
        bank.setSelection(1)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Status updated" }
        // The log list is rebuilt after the update, so a new first child means the reload has
        // finished.
        waitUntil { d.findViewById<LinearLayout>(R.id.callLogsContainer).getChildAt(0) !== shown }
        // Reopening the dialog shows the new status at spinner 2.
        assertEquals("Not Contacted", d.updateDialog()[2].selectedItem)
    }
}
