/*
 * Exercises the Partners tab against the StubServer from AppTest. It logs in as a named user and
 * builds each activity from the intent the previous screen started. openTab picks the user and
 * with it the rank-based dashboard, and openCard follows a card. checkList and
 * checkLatePageDropped are the shared checks for the active and inactive lists, which both use
 * rvPartnerList, etSearch and tvName. Rows are read from the laid-out children rather than the
 * adapter, so waits check both counts.
 */
package com.lorvonix.employee

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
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

/** The Partners tab as a user reaches it: dashboard, the two lists, the filter and the detail. */
@RunWith(RobolectricTestRunner::class)
class PartnerTabTest : AppTest() {

    private fun openTab(user: String): MainActivity {
        // Every test user's password is the name followed by @123. The wait on tvLoading means the
        // dashboard reply has been shown.
        login(user, "$user@123")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btnTabPartner).performClick()
        waitUntil { main.findViewById<TextView?>(R.id.tvLoading)?.visibility == View.GONE }
        return main
    }

    private fun <T : AppCompatActivity> openCard(main: MainActivity, card: Int, cls: Class<T>): T {
        main.findViewById<LinearLayout>(card).performClick()
        return Robolectric.buildActivity(cls, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Reads only the children currently attached to the RecyclerView, so it reflects what is laid
     * out; the waits before it therefore also check childCount.
     */
    private fun names(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }

    private fun search(a: AppCompatActivity, text: String) {
        a.findViewById<EditText>(R.id.etSearch).setText(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /** Loads page 1, scrolls to page 2, searches, and a tap opens the partner. */
    private fun checkList(a: AppCompatActivity, total: Int, query: String, found: String, id: Int) {
        val rv = a.findViewById<RecyclerView>(R.id.rvPartnerList)
        waitUntil { rv.adapter!!.itemCount == 10 }
        // Scrolling well past the tenth row asks for page 2. The total is 12 for the active list
        // and 11 for the inactive one.
        rv.scrollBy(0, 5000)
        waitUntil { rv.adapter!!.itemCount == total }
        search(a, query)
        // Requiring childCount as well as itemCount waits until the old rows are detached, so
        // names sees only the match.
        waitUntil { rv.adapter!!.itemCount == 1 && rv.childCount == 1 }
        assertEquals(listOf(found), names(rv))
        rv.getChildAt(0).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(PartnerDetailActivity::class.java.name, next.component!!.className)
        // The partner's id travels as the partner_record_id extra; a missing extra reads as 0.
        assertEquals(id, next.getIntExtra("partner_record_id", 0))
    }

    /**
     * Collects views of cls depth first but stops at a match, so the children of a matching
     * ViewGroup are not searched.
     */
    private fun <T : View> all(v: View, cls: Class<T>): List<T> = when {
        cls.isInstance(v) -> listOf(cls.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it), cls) }
        else -> emptyList()
    }

    @Test
    fun dashboardShowsTeamAndAdminByRank() {
        // admin sees the team card and the admin section, and asha sees neither. Each openTab logs
        // in again and builds a new MainActivity.
        var main = openTab("admin")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.cardPartnerTeam).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.adminSection).visibility)
        main = openTab("asha")
        assertEquals(View.GONE, main.findViewById<View>(R.id.cardPartnerTeam).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.adminSection).visibility)
    }

    @Test
    fun activeListLoadsPagesSearchesAndOpensAPartner() {
        val a = openCard(openTab("asha"), R.id.cardPartnerActive, PartnersActiveListActivity::class.java)
        checkList(a, 12, "Meera", "Meera Nair", 6002)
    }

    @Test
    fun inactiveListLoadsPagesSearchesAndOpensAPartner() {
        val a = openCard(openTab("asha"), R.id.cardPartnerInactive, PartnersInactiveListActivity::class.java)
        checkList(a, 11, "9820010148", "Tarun Kadam", 6022)
    }

    @Test
    fun activeFilterCascadesAndFiltersOnCallbackDates() {
        val a = openCard(openTab("asha"), R.id.cardPartnerActive, PartnersActiveListActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rvPartnerList)
        waitUntil { rv.adapter!!.itemCount == 10 }
        all(a.findViewById(R.id.main), Button::class.java).first { it.text == "FILTER" }.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val root = dialog.window!!.decorView
        // These are the dialog's five spinners in tree order; the first is not used here.
        val (_, state, location, status, sub) = all(root, Spinner::class.java)
        val fields = all(root, EditText::class.java)
        state.setSelection(1) // Maharashtra
        // Choosing a state loads its locations, so the test waits until the location list has its
        // 3 entries before picking one.
        waitUntil { location.adapter.count == 3 }
        location.setSelection(2) // Pune Branch
        status.setSelection(1) // Contacted
        // Likewise, the status choice loads 4 sub-statuses.
        waitUntil { sub.adapter.count == 4 }
        // fields[2] and fields[3] are the callback date range, and their parent row stays hidden
        // until Call Back is chosen.
        val callback = fields[2].parent as View
        assertEquals(View.GONE, callback.visibility)
        sub.setSelection(1) // Call Back
        waitUntil { callback.visibility == View.VISIBLE }
        assertEquals("Call Back Date From", all(callback, TextView::class.java)[0].text)
        fields[2].setText("01-11-2026"); fields[3].setText("30-11-2026")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { rv.adapter!!.itemCount == 2 && rv.childCount == 2 }
        assertEquals(listOf("Meera Nair", "Manoj Pawar"), names(rv))
        // The location and sub-status lists load again and the applied ones stay chosen for the
        // next search.
        all(a.findViewById(R.id.main), Button::class.java).first { it.text == "FILTER" }.performClick()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        val (_, _, location2, _, sub2) = all(again.window!!.decorView, Spinner::class.java)
        val (locs, subs) = location2.adapter to sub2.adapter
        // Reopening reloads the location and sub-status lists, so the wait requires new adapter
        // objects, compared by reference, with full counts; counts alone would pass on the old
        // adapters.
        waitUntil { location2.adapter !== locs && location2.adapter.count == 3 && sub2.adapter !== subs && sub2.adapter.count == 4 }
        assertEquals("Pune Branch", location2.selectedItem)
        assertEquals("Call Back", sub2.selectedItem)
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { a.findViewById<View>(R.id.tvLoading).visibility == View.GONE && rv.adapter!!.itemCount == 2 && rv.childCount == 2 }
        assertEquals(listOf("Meera Nair", "Manoj Pawar"), names(rv))
    }

    /** Holds [path]'s page-2 reply until a search has answered; the search's row stays alone. */
    private fun checkLatePageDropped(a: AppCompatActivity, path: String, query: String, found: String) {
        val rv = a.findViewById<RecyclerView>(R.id.rvPartnerList)
        // Needs a laid-out row so the scroll below can move and send the page 2 request, which
        // hold keeps at the server.
        waitUntil { rv.adapter!!.itemCount == 10 && rv.childCount > 0 }
        val release = hold(path) { it.int("page") == 2 }
        rv.scrollBy(0, 5000)
        search(a, query)
        waitUntil { rv.adapter!!.itemCount == 1 && rv.childCount == 1 }
        release()
        // Still one row after the held page reply has arrived, so that reply was dropped rather
        // than appended.
        waitUntil { rv.adapter!!.itemCount == 1 && rv.childCount == 1 }
        assertEquals(listOf(found), names(rv))
    }

    @Test
    fun bothListsDropANextPageOfTheEarlierListThatAnswersLate() {
        // Each list runs in its own activity with its own hold, and a hold picks only the first
        // page 2 request on its path.
        checkLatePageDropped(openCard(openTab("asha"), R.id.cardPartnerActive, PartnersActiveListActivity::class.java),
            "api/partners_active_list.php", "Meera", "Meera Nair")
        checkLatePageDropped(openCard(openTab("asha"), R.id.cardPartnerInactive, PartnersInactiveListActivity::class.java),
            "api/partners_inactive_list.php", "9820010148", "Tarun Kadam")
    }

    @Test
    fun detailShowsPhotoHistoryAndCallsNow() {
        val list = openCard(openTab("asha"), R.id.cardPartnerActive, PartnersActiveListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.rvPartnerList)
        waitUntil { rv.childCount > 0 }
        rv.getChildAt(0).performClick()
        val a = Robolectric.buildActivity(PartnerDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The photo arrives after the detail loads; a BitmapDrawable in the view shows it has been
        // decoded and set.
        waitUntil { a.findViewById<ImageView>(R.id.ivPhoto).drawable is BitmapDrawable }
        assertEquals("Arjun Mehta", a.findViewById<TextView>(R.id.tvName).text)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tabProfile).visibility)
        a.findViewById<Button>(R.id.btnTabBanking).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.tabProfile).visibility)
        waitUntil { a.findViewById<ImageView>(R.id.ivPanImage).drawable is BitmapDrawable }
        val history = a.findViewById<LinearLayout>(R.id.callingHistoryContainer)
        // The first text of the calling history shows the status and sub-status joined by a slash.
        assertEquals("Contacted / Call Back", all(history, TextView::class.java)[0].text)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        a.findViewById<Button>(R.id.btnCallNow).performClick()
        val call = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // 9820010001 is the mobile of Arjun Mehta, the first active partner in the server's data.
        assertEquals("tel:9820010001", call.data.toString())
    }
}
