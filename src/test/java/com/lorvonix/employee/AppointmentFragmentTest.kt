/*
 * Drives the Appointments screens the way a user does and checks what they show.
 * AppointmentFragmentScreens holds the shared steps. clickCard logs in and opens a card, and
 * openList builds the list activity from the intent that click started. search, openFilter, pick
 * and apply then feed the list and wait on the names its adapter holds. tapRow, longPressRow and
 * checkDetail cover the detail screen and calls, and grant CALL_PHONE before anything dials. Every
 * step that starts a load ends in a wait on the visible result, because replies arrive after the
 * click returns.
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

/** What the Appointments tests share: reaching a screen from the home and driving its views. */
abstract class AppointmentFragmentScreens : AppTest() {

    /** Logs in, opens the Appointments tab and clicks [card]; returns the home. */
    fun clickCard(card: Int): MainActivity {
        login()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<Button>(R.id.btnTabAppointment).performClick()
        // Runs what the tab click posted, so the cards are in place before one is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        home.findViewById<View>(card).performClick()
        return home
    }

    /** Opens the list behind [card] and waits for its first page. */
    fun <T : Activity> openList(card: Int, cls: Class<T>): T {
        // The list is built from the intent the card click started, so it gets the same extras a
        // real launch would.
        val list = Robolectric.buildActivity(cls, shadowOf(clickCard(card)).nextStartedActivity).setup().get()
        waitUntil { list.findViewById<View>(R.id.tvLoading).visibility == View.GONE }
        return list
    }

    /** Customer names of every row the list's adapter holds. */
    @Suppress("UNCHECKED_CAST")
    fun names(rv: RecyclerView): List<String> {
        // The cast to a ViewHolder-typed adapter lets createViewHolder and bindViewHolder be
        // called on an adapter whose holder type is not known here.
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }
            holder.itemView.findViewById<TextView>(R.id.tvCustomer).text.toString()
        }
    }

    /** Types [text] into the search box and waits out the debounce and the reply. */
    fun search(list: Activity, rv: RecyclerView, text: String, expected: List<String>) {
        list.findViewById<TextView>(R.id.etSearch).text = text
        // Advances the main looper clock by 400 ms so the search posted after typing runs; the
        // reply is then awaited through the list contents.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitUntil { names(rv) == expected }
    }

    /** Opens the filter dialog (again, until the lists it is built from are in); its spinners in order. */
    fun openFilter(list: Activity, ready: (List<Spinner>) -> Boolean): Pair<AlertDialog, List<Spinner>> {
        lateinit var shown: Pair<AlertDialog, List<Spinner>>
        // Each attempt opens a new dialog. One whose spinners are not ready is dismissed, so the
        // next click builds it from the lists loaded since. shown keeps the last attempt, the one
        // that passed.
        waitUntil {
            list.findViewById<Button>(R.id.btnFilter).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            shown = dialog to spinners(dialog.window!!.decorView)
            ready(shown.second).also { if (!it) dialog.dismiss() }
        }
        return shown
    }

    /**
     * Spinner is checked before ViewGroup because a Spinner is itself a ViewGroup, so its own
     * children are not searched. Spinners come back in depth-first child order, which is the index
     * order the tests use.
     */
    private fun spinners(v: View): List<Spinner> = when (v) {
        is Spinner -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { spinners(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits until [spinner] offers [label], then selects it so its cascade runs. */
    fun pick(spinner: Spinner, label: String) {
        // The item may arrive later from a load that an earlier pick started, so the label is
        // awaited before its position is looked up.
        waitUntil { (0 until spinner.count).any { spinner.getItemAtPosition(it) == label } }
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == label })
        // The 50 ms of looper time lets the selection listener run and start the load of any
        // dependent spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Presses Search on the filter dialog and waits for the list to show [expected]. */
    fun apply(dialog: AlertDialog, rv: RecyclerView, expected: List<String>) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { names(rv) == expected }
    }

    /** The laid-out view of row [position], scrolled into sight. */
    private fun row(rv: RecyclerView, position: Int): View {
        // Scrolling only requests layout. The holder exists once layout has run, which the wait
        // covers, so the !! below follows from the wait.
        rv.scrollToPosition(position)
        waitUntil { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps row [position]; returns the started detail intent. */
    fun tapRow(list: Activity, rv: RecyclerView, position: Int): Intent {
        row(rv, position).performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so each call returns the
        // next activity started.
        return shadowOf(list).nextStartedActivity
    }

    /** Long-presses row [position] with CALL_PHONE granted; returns the call intent. */
    fun longPressRow(list: Activity, rv: RecyclerView, position: Int): Intent {
        grantCall()
        row(rv, position).performLongClick()
        return shadowOf(list).nextStartedActivity
    }

    /**
     * Grants CALL_PHONE on the shadow application; longPressRow and checkDetail call it just
     * before pressing anything that dials.
     */
    fun grantCall() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)

    /** Texts of every TextView under [v]. */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits for a detail screen's load, then checks Profile shows first and Call Now dials [mobile]. */
    fun checkDetail(detail: Activity, customer: String, mobile: String) {
        waitUntil { detail.findViewById<View>(R.id.detailContainer).visibility == View.VISIBLE }
        assertEquals(customer, detail.findViewById<TextView>(R.id.tvCustomer).text.toString())
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tabProfile).visibility)
        // Switching to the Status tab must hide Profile and show Status, which proves the tabs
        // swap.
        detail.findViewById<View>(R.id.btnTabStatus).performClick()
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tabProfile).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tabStatus).visibility)
        // Permission is granted only after the tab checks, just before Call Now. Its started
        // intent must be ACTION_CALL with the number as a tel URI, for example "tel:9820010001".
        grantCall()
        detail.findViewById<Button>(R.id.btnCallNow).performClick()
        val call = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:$mobile", call.dataString)
    }
}

@RunWith(RobolectricTestRunner::class)
class AppointmentFragmentTest : AppointmentFragmentScreens() {

    @Test
    fun dashboardShowsTheCountsAndEachCardOpensItsListWithTheToken() {
        // Opening the Sal card gets the home past login and onto the Appointments tab.
        val home = clickCard(R.id.cardSal)
        // Discards the Sal intent from that click, so the loop below reads only the intents its
        // own clicks start.
        shadowOf(home).nextStartedActivity
        // The token left in prefs; each started list must carry the same value in its token extra.
        val token = prefs.getString("api_token", null)
        // Maps each count label to its server table. A label passes when its text is the table's
        // row count, so a table of 4 rows must show "4".
        val counts = mapOf(R.id.tvSalCount to "appointmentSal", R.id.tvSenpCount to "appointmentSenp",
            R.id.tvSepCount to "appointmentSep", R.id.tvNriCount to "appointmentNri", R.id.tvEduCount to "appointmentEdu")
        // Counts are read only after the loading label is gone.
        waitUntil { home.findViewById<View>(R.id.tvLoading).visibility == View.GONE }
        counts.forEach { (id, table) ->
            assertEquals(server.table(table).size.toString(), home.findViewById<TextView>(id).text.toString())
        }
        val cards = listOf(R.id.cardSal to AppointmentSalListActivity::class.java,
            R.id.cardSenp to AppointmentSenpListActivity::class.java, R.id.cardSep to AppointmentSepListActivity::class.java,
            R.id.cardNri to AppointmentNriListActivity::class.java, R.id.cardEdu to AppointmentEduListActivity::class.java)
        cards.forEach { (card, cls) ->
            home.findViewById<View>(card).performClick()
            val started = shadowOf(home).nextStartedActivity
            assertEquals(cls.name, started.component!!.className)
            assertEquals(token, started.getStringExtra("token"))
        }
    }
}
