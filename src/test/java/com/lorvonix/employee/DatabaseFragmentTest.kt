/*
 * Drives the home screen's Database tab under Robolectric. A shared base logs in, builds
 * MainActivity, switches to the tab and waits for its loading view to hide; the tests then read
 * the count cards, the welcome line and the logout flow. The base also opens the screen a card
 * asks for by building the intent the shadow recorded, waits on a list's adapter count, and idles
 * the main looper past the search debounce. Its view helpers walk the hierarchy depth first, so
 * positions follow layout order. Every helper relies on login() running first, which databaseTab()
 * does.
 */
package com.lorvonix.employee

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.stubs.s
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Base of the Database tab's screen tests: the home's tab, its cards, lists and details. */
abstract class DatabaseFragmentScreens : AppTest() {

    /** Logs in as asha and shows the home's Database tab once its counts are in. */
    fun databaseTab(): MainActivity {
        login()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<Button>(R.id.btnTabDatabase).performClick()
        // The tab fills its counts asynchronously, so cards read before tvLoading is GONE could
        // hold empty or stale text. The safe call turns a missing view into null, which never
        // equals GONE, so the wait continues instead of throwing.
        waitUntil { home.findViewById<TextView>(R.id.tvLoading)?.visibility == View.GONE }
        return home
    }

    /** Starts the screen of an [intent] the way the app would. */
    fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** Taps a card of the tab and waits until its list shows [rows] records. */
    fun <T : Activity> openList(card: Int, cls: Class<T>, list: Int, rows: Int): T {
        val home = databaseTab()
        home.findViewById<View>(card).performClick()
        // nextStartedActivity is the intent the card's click asked to start; Robolectric only
        // records it, so it is built here. The call returns only once the list's adapter holds
        // exactly rows items.
        return open(cls, shadowOf(home).nextStartedActivity).also { a -> waitUntil { a.rows(list) == rows } }
    }

    /** Waits out the search box's debounce. */
    fun debounce() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    /**
     * rows() counts adapter items, while customer(i) reads the i-th attached child view, so an
     * index past the laid-out rows finds no view even when rows() is larger.
     */
    fun Activity.rv(list: Int): RecyclerView = findViewById(list)
    fun Activity.rows(list: Int) = rv(list).adapter!!.itemCount
    fun Activity.customer(list: Int, i: Int) = rv(list).getChildAt(i).findViewById<TextView>(R.id.tvCustomer).text.toString()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The views of type [T] under this view, in layout order. */
    inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()
    /**
     * Pre-order walk: the view itself comes first, then each child's subtree in index order, so
     * all<T>() lists nested views in on-screen order; a view that is not a group contributes only
     * itself.
     */
    fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
}

@RunWith(RobolectricTestRunner::class)
class DatabaseFragmentTest : DatabaseFragmentScreens() {

    @Test
    fun cardsShowTheCountsOfEachTableAndThoseAssignedToTheUser() {
        val home = databaseTab()
        // Each triple pairs a table name in the test server's data with the card's total view and
        // its assigned view. The expected text is derived from the same rows, so it holds for any
        // data set; for example, 3 rows with 1 assigned to the logged-in user give "3" and "1
        // Assigned to me".
        for ((table, count, assigned) in listOf(Triple("sal", R.id.tvSalCount, R.id.tvSalAssigned),
                Triple("senp", R.id.tvSenpCount, R.id.tvSenpAssigned), Triple("sep", R.id.tvSepCount, R.id.tvSepAssigned),
                Triple("nri", R.id.tvNriCount, R.id.tvNriAssigned), Triple("edu", R.id.tvEduCount, R.id.tvEduAssigned))) {
            val rows = server.table(table)
            assertEquals("${rows.size}", home.text(count))
            assertEquals("${rows.count { it.s("assignedTo") == "asha" }} Assigned to me", home.text(assigned))
        }
        // A fixed check on top of the derived ones, tying the NRI card to the five records the NRI
        // list tests also expect.
        assertEquals("5", home.text(R.id.tvNriCount))
        assertEquals("Welcome, asha (Executive)", home.text(R.id.tvWelcome))
    }

    @Test
    fun aTapOnTheWordLogoutReachesTheLogoutButton() {
        val home = databaseTab()
        val word = home.findViewById<TextView>(R.id.tvLogoutLabel)
        assertEquals("Logout", word.text)
        // getLocationInWindow fills the array with the label's left and top in window coordinates.
        // Adding half the width and height aims at the label's centre, and that point goes to the
        // decor view, so the tap passes through real hit testing instead of a direct click on the
        // label.
        val at = IntArray(2).also { word.getLocationInWindow(it) }
        val x = at[0] + word.width / 2f
        val y = at[1] + word.height / 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down event followed by an up event at the same point, both with zero times, makes
            // a tap; the dialog shows only after the main looper is idled.
            home.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
        // The cast fails if the tap opened no dialog or a dialog of another type.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure you want to logout?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun logoutAsksThenClearsTheSessionAndReturnsToTheLoginForm() {
        val home = databaseTab()
        home.findViewById<View>(R.id.btnLogout).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Are you sure you want to logout?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        // Confirming clears the session asynchronously, so the test waits for the shared
        // preferences to empty before it reads the started intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { prefs.all.isEmpty() }
        val intent = shadowOf(home).nextStartedActivity
        // The flags are compared as an exact set, so any extra flag fails the test. Restarting
        // MainActivity with this intent must show the login form, because the session is gone.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        val login = open(MainActivity::class.java, intent)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginForm).visibility)
    }
}
