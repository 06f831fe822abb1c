/*
 * Drives the Files tab under Robolectric against the StubServer that AppTest starts for each test.
 * A test logs in, builds MainActivity and switches to Files, then builds each next activity from
 * the intent the current one started, so extras pass along as the app set them. filesHome,
 * openList and listCallAndDetail build on each other, and the last runs the long press, tap,
 * detail tabs and Call Now path that all five file types share. Screens fill only after replies
 * arrive, so data checks go through waitUntil. assertCalled clears the shared
 * CallSession.pendingContact after reading it.
 */
package com.lorvonix.employee

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FilesTabTest : AppTest() {

    /**
     * Flattens a view tree depth first, each parent before its children, so a dialog's decor view
     * yields every Spinner or TextView however deeply it is nested.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Texts are joined in tree order with single spaces, so the first TextView in a container
     * begins the string; listCallAndDetail relies on this to see the newest status first.
     */
    private fun View.allText() = all().filterIsInstance<TextView>().joinToString(" ") { it.text }

    private fun RecyclerView.row(i: Int): View {
        // RecyclerView has a holder for a position only once that row is bound and laid out, so
        // this waits for it before the non-null lookup below.
        waitUntil { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Logs in, shows the Files tab and waits for its counts. */
    private fun filesHome(): MainActivity {
        login()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<Button>(R.id.btnTabFiles).performClick()
        // The view is read as nullable because the tab may not be inflated yet. Seeing 12, the SAL
        // count, means the dashboard reply has been shown.
        waitUntil { home.findViewById<TextView?>(R.id.tvSalCount)?.text == "12" }
        return home
    }

    /** Taps a Files card and builds the list screen it starts. */
    private fun <T : Activity> openList(cardId: Int, cls: Class<T>): T {
        val home = filesHome()
        home.findViewById<View>(cardId).performClick()
        // nextStartedActivity removes the intent it returns, so each call reads the next activity
        // the screen started, in order.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun assertCalled(intent: Intent, mobile: String, databaseId: Int) {
        assertEquals(Intent.ACTION_CALL, intent.action)
        assertEquals("tel:$mobile", intent.data.toString())
        assertEquals(databaseId, CallSession.pendingContact!!.databaseId)
        CallSession.pendingContact = null
    }

    /**
     * The path each files type shares: its list loads, a long press on the first row calls, a tap opens
     * the detail, which shows Profile first, its status history, and calls from Call Now.
     */
    private fun <L : Activity, D : Activity> listCallAndDetail(
        cardId: Int, listCls: Class<L>, rvId: Int, detailCls: Class<D>,
        mobile: String, databaseId: Int, latestStatus: String
    ): D {
        // Granted before any press, because both call checks expect an ACTION_CALL intent to have
        // been started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val list = openList(cardId, listCls)
        val row = list.findViewById<RecyclerView>(rvId).row(0)
        // The long press must come before the tap. Its call intent is popped first, which leaves
        // the detail intent as the next one read when the detail is built.
        row.performLongClick()
        assertCalled(shadowOf(list).nextStartedActivity, mobile, databaseId)
        row.performClick()

        val detail = Robolectric.buildActivity(detailCls, shadowOf(list).nextStartedActivity).setup().get()
        waitUntil { detail.findViewById<View>(R.id.detailContainer).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tabProfile).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tabStatus).visibility)
        detail.findViewById<Button>(R.id.btnTabStatus).performClick()
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tabProfile).visibility)
        val history = detail.findViewById<LinearLayout>(R.id.statusHistoryContainer)
        // Two history entries are expected, with latestStatus at the top, so the newest status
        // must be shown first.
        assertEquals(2, history.childCount)
        assertTrue(history.allText(), history.allText().startsWith(latestStatus))

        detail.findViewById<Button>(R.id.btnCallNow).performClick()
        assertCalled(shadowOf(detail).nextStartedActivity, mobile, databaseId)
        return detail
    }

    @Test
    fun dashboardShowsTheCountOfEachFilesTable() {
        val home = filesHome()
        val counts = listOf(R.id.tvSalCount, R.id.tvSenpCount, R.id.tvSepCount, R.id.tvNriCount, R.id.tvEduCount)
            .map { home.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("12", "3", "4", "2", "5"), counts)
        assertEquals(View.GONE, home.findViewById<View>(R.id.tvLoading).visibility)
    }

    @Test
    fun salListPagesOnScrollAndSearchesAfterAPause() {
        val list = openList(R.id.cardSal, FilesSalListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rvFilesSalList)
        waitUntil { rv.adapter!!.itemCount == 10 }
        // Waits for a laid-out row first, because scrollBy has nothing to move until the list has
        // children.
        rv.row(0)
        // Scrolling far past the end asks for page 2. The server holds 12 SAL records, so the
        // first page brings 10 and the next page brings the last 2.
        rv.scrollBy(0, 10000)
        waitUntil { rv.adapter!!.itemCount == 12 }

        list.findViewById<EditText>(R.id.etSearch).setText("infosys")
        // idleFor advances the main looper's clock by 400 ms, which lets the search scheduled by
        // the text change run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitUntil { rv.adapter!!.itemCount == 2 }
        assertEquals("Rohan Mehta", rv.row(0).findViewById<TextView>(R.id.tvCustomer).text)
        assertEquals("Sneha Patil", rv.row(1).findViewById<TextView>(R.id.tvCustomer).text)
    }

    @Test
    fun aSearchDropsANextPageOfTheEarlierListThatAnswersLate() {
        val list = openList(R.id.cardSal, FilesSalListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rvFilesSalList)
        waitUntil { rv.adapter!!.itemCount == 10 }
        rv.row(0)
        // The page 2 request that the scroll sends is held at the server, so its reply can arrive
        // only after the search has replaced the list.
        val release = hold("api/files_sal_list.php") { it.int("page") == 2 }
        rv.scrollBy(0, 10000)
        list.findViewById<EditText>(R.id.etSearch).setText("infosys")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitUntil { rv.adapter!!.itemCount == 2 }
        release()
        // Still 2 after the held page has reached the app, so the late reply for the earlier list
        // must be dropped rather than appended to the search results.
        waitUntil { rv.adapter!!.itemCount == 2 }
    }

    @Test
    fun salFilterSearchesByBankAndStatusAndResetClearsThem() {
        val list = openList(R.id.cardSal, FilesSalListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rvFilesSalList)
        waitUntil { rv.adapter!!.itemCount == 10 }

        // Opens a fresh filter dialog each time and returns it with its spinners in tree order;
        // the first spinner lists banks and the third lists statuses.
        fun filter(): Pair<AlertDialog, List<Spinner>> {
            list.findViewById<Button>(R.id.btnFilter).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            return dialog to dialog.window!!.decorView.all().filterIsInstance<Spinner>()
        }
        val (dialog, spinners) = filter()
        assertEquals(3, spinners.size)
        assertEquals("ICICI Bank", spinners[0].adapter.getItem(2))
        spinners[0].setSelection(2)
        assertEquals("Sanctioned", spinners[2].adapter.getItem(3))
        spinners[2].setSelection(3)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { rv.adapter!!.itemCount == 2 }
        assertEquals("Priya Nair", rv.row(0).findViewById<TextView>(R.id.tvCustomer).text)
        assertEquals("ICICI Bank · Home Loan", rv.row(0).findViewById<TextView>(R.id.tvBankProduct).text)
        assertEquals("Amit Kulkarni", rv.row(1).findViewById<TextView>(R.id.tvCustomer).text)

        val (again, kept) = filter()
        // Reopening shows the applied choices kept: the bank at 2, the middle spinner untouched at
        // 0 and the status at 3.
        assertEquals(listOf(2, 0, 3), kept.map { it.selectedItemPosition })
        // The neutral button resets the filter, which brings back the unfiltered first page of 10.
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitUntil { rv.adapter!!.itemCount == 10 }
    }

    @Test
    fun salListCallsAndOpensItsDetail() {
        listCallAndDetail(R.id.cardSal, FilesSalListActivity::class.java, R.id.rvFilesSalList,
            FilesSalDetailActivity::class.java, "9820011001", 1001, "Under Process / Verification")
    }

    @Test
    fun senpListCallsAndOpensItsDetail() {
        listCallAndDetail(R.id.cardSenp, FilesSenpListActivity::class.java, R.id.rvFilesSenpList,
            FilesSenpDetailActivity::class.java, "9820022001", 2001, "Under Process / Verification")
    }

    @Test
    fun sepListCallsAndOpensItsDetailWithTheDoctorGroup() {
        val detail = listCallAndDetail(R.id.cardSep, FilesSepListActivity::class.java, R.id.rvFilesSepList,
            FilesSepDetailActivity::class.java, "9820033001", 3001, "Sanctioned / Offer Issued")
        // Beyond the shared path, this SEP record shows the doctor group, hides the CA group and
        // labels its specialisation.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.groupDoctor).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.groupCa).visibility)
        assertEquals("Specialisation: Cardiology", detail.findViewById<TextView>(R.id.tvDoctorSpecialisation).text)
    }

    @Test
    fun nriListCallsAndOpensItsDetail() {
        listCallAndDetail(R.id.cardNri, FilesNriListActivity::class.java, R.id.rvFilesNriList,
            FilesNriDetailActivity::class.java, "9715012345", 4001, "Under Process / Verification")
    }

    @Test
    fun eduListCallsAndOpensItsDetail() {
        listCallAndDetail(R.id.cardFilesEdu, FilesEduListActivity::class.java, R.id.rvFilesEduList,
            FilesEduDetailActivity::class.java, "9820055001", 5001, "Under Process / Verification")
    }

    @Test
    fun detailOfAMissingRecordShowsTheServerMessage() {
        login()
        // Id 999 is not among the server's records, so the detail request fails and its message is
        // shown in place of the detail.
        val intent = Intent(RuntimeEnvironment.getApplication(), FilesSalDetailActivity::class.java)
            .putExtra(FilesSalDetailActivity.EXTRA_RECORD_ID, 999)
        val detail = Robolectric.buildActivity(FilesSalDetailActivity::class.java, intent).setup().get()
        waitUntil { detail.findViewById<TextView>(R.id.tvLoading).text == "Record not found" }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.detailContainer).visibility)
    }
}
