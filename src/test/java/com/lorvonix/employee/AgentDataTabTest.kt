/*
 * Drives the Agent Data tab end to end under Robolectric. openTab logs in and opens the tab, and
 * openList continues to the list activity started from the My Agent card. Each test then acts as a
 * user would: it reads the dashboard count, scrolls and searches, works the filter dialog, or
 * opens a record's detail. names and all read back what is on screen.
 */
package com.lorvonix.employee

import android.Manifest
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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The Agent Data tab as a user reaches it: the dashboard count, the list with its filter, the detail. */
@RunWith(RobolectricTestRunner::class)
class AgentDataTabTest : AppTest() {

    private fun openTab(): MainActivity {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btnTabAgentData).performClick()
        // Waits until the loading text exists and is GONE. If the view is missing, the comparison
        // is null == GONE, which stays false.
        waitUntil { main.findViewById<TextView?>(R.id.tvLoading)?.visibility == View.GONE }
        return main
    }

    private fun openList(): AgentDataListActivity {
        val main = openTab()
        main.findViewById<LinearLayout>(R.id.cardMyAgent).performClick()
        // Under Robolectric the card click only records the started intent, so the list activity
        // is built from that intent by hand.
        val a = Robolectric.buildActivity(AgentDataListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil { a.findViewById<RecyclerView>(R.id.rvAgentDataList).childCount > 0 }
        return a
    }

    /**
     * Reads only the rows currently attached, so it lists what is laid out on screen rather than
     * everything in the adapter.
     */
    private fun names(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvCustomer).text.toString() }

    /**
     * Walks the view tree depth first and collects every view of cls in layout order. The filter
     * test relies on that order to tell its spinners apart.
     */
    private fun <T : View> all(v: View, cls: Class<T>): List<T> = when {
        cls.isInstance(v) -> listOf(cls.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it), cls) }
        else -> emptyList()
    }

    @Test
    fun dashboardCountsTheUsersAgents() {
        assertEquals("11", openTab().findViewById<TextView>(R.id.tvMyAgentCount).text)
    }

    @Test
    fun listLoadsPagesAndSearches() {
        val a = openList()
        val rv = a.findViewById<RecyclerView>(R.id.rvAgentDataList)
        // The first page holds 10 rows. Scrolling to the end loads the next page and brings the
        // total to 11.
        assertEquals(10, rv.adapter!!.itemCount)
        rv.scrollBy(0, 5000)
        waitUntil { rv.adapter!!.itemCount == 11 }
        a.findViewById<EditText>(R.id.etSearch).setText("trident")
        // Advances the main looper by 400 ms so the search started by typing gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // childCount is checked too, because the adapter count changes before the RecyclerView
        // lays out the rows that names reads.
        waitUntil { rv.adapter!!.itemCount == 1 && rv.childCount == 1 }
        assertEquals(listOf("Sameer Joshi"), names(rv))
    }

    @Test
    fun aSearchDropsANextPageOfTheEarlierListThatAnswersLate() {
        val a = openList()
        val rv = a.findViewById<RecyclerView>(R.id.rvAgentDataList)
        // Page 2 is held back until release runs, so the earlier list's next page answers only
        // after the search result is in. The row count must still be 1 afterwards.
        val release = hold("api/agent_data_list.php") { it.int("page") == 2 }
        rv.scrollBy(0, 5000)
        a.findViewById<EditText>(R.id.etSearch).setText("trident")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitUntil { rv.adapter!!.itemCount == 1 }
        release()
        waitUntil { rv.adapter!!.itemCount == 1 && rv.childCount == 1 }
        assertEquals(listOf("Sameer Joshi"), names(rv))
    }

    @Test
    fun filterCascadesAndNarrowsTheList() {
        val a = openList()
        val rv = a.findViewById<RecyclerView>(R.id.rvAgentDataList)
        all(a.findViewById(R.id.main), Button::class.java).first { it.text == "FILTER" }.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val root = dialog.window!!.decorView
        val (type, state, location, status, sub) = all(root, Spinner::class.java)
        type.setSelection(1) // DSA
        state.setSelection(1) // Maharashtra
        // The location list fills only after a state is picked, and the sub-status list only after
        // a status, so each list is waited for before choosing from it.
        waitUntil { location.adapter.count == 3 }
        location.setSelection(1) // Mumbai Branch
        status.setSelection(1) // Contacted
        waitUntil { sub.adapter.count == 4 }
        sub.setSelection(1) // Call Back
        all(root, EditText::class.java)[0].setText("01-11-2026")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { rv.adapter!!.itemCount == 1 && rv.childCount == 1 }
        assertEquals(listOf("Harish Patil"), names(rv))
        // Opened again, the location and sub-status come back chosen once their lists load.
        all(a.findViewById(R.id.main), Button::class.java).first { it.text == "FILTER" }.performClick()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        val spinners = all(again.window!!.decorView, Spinner::class.java)
        waitUntil { spinners[2].selectedItemPosition == 1 && spinners[4].selectedItemPosition == 1 }
        // Pressing OK with the restored choices must give the same single row as before.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { rv.adapter!!.itemCount == 1 && rv.childCount == 1 }
        assertEquals(listOf("Harish Patil"), names(rv))
    }

    @Test
    fun detailShowsTheAgentHistoryAndCallsNow() {
        val list = openList()
        list.findViewById<RecyclerView>(R.id.rvAgentDataList).getChildAt(0).performClick()
        val a = Robolectric.buildActivity(AgentDataDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        waitUntil { a.findViewById<View>(R.id.detailContainer).visibility == View.VISIBLE }
        assertEquals("Harish Patil", a.findViewById<TextView>(R.id.tvName).text)
        assertEquals("Source: web", a.findViewById<TextView>(R.id.tvSource).text)
        a.findViewById<Button>(R.id.btnTabCalling).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tabCalling).visibility)
        val history = all(a.findViewById(R.id.callingHistoryContainer), TextView::class.java).map { it.text.toString() }
        assertEquals(listOf("Contacted / Call Back", "Follow up: 2026-11-09", "Interested in a tie-up", "2026-11-02 15:20:00  by asha"), history)
        // CALL_PHONE is granted before the tap, so Call Now starts an ACTION_CALL intent to the
        // record's mobile.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        a.findViewById<Button>(R.id.btnCallNow).performClick()
        val call = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:9740050001", call.data.toString())
    }
}
