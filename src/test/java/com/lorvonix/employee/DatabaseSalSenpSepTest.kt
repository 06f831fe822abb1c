/*
 * Walks the SAL, SENP and SEP lists and their detail screens from the Database tab, using the same
 * login and test server data as the other Database tests. Private helpers open a card's list, wait
 * for a given row count and read the customer names, type a search and idle past the debounce, and
 * find spinners and text fields in a dialog with a recursive walk. Other helpers check call
 * intents. The tests cover paging, searches, cascading filter spinners and what a reopened filter
 * keeps, late answers to earlier requests, detail tabs and Call Now, updating a call's status, and
 * an unknown record id.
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The Database tab's SAL, SENP and SEP lists and details, reached from the home as asha. */
@RunWith(RobolectricTestRunner::class)
class DatabaseSalSenpSepTest : AppTest() {

    private fun <T : Activity> openList(card: Int, cls: Class<T>): T {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btnTabDatabase).performClick()
        // Waits only for the card view to exist, not for the counts to load, so the card is tapped
        // as soon as the tab's layout holds it.
        waitUntil { main.findViewById<View?>(card) != null }
        main.findViewById<View>(card).performClick()
        // The card's click only records the intent, so the list is built from it here, the way the
        // app would start it.
        return Robolectric.buildActivity(cls, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** The customers the list shows, once it shows [count] rows. */
    private fun customers(a: Activity, list: Int, count: Int): List<String> {
        val rv = a.findViewById<RecyclerView>(list)
        // All three conditions matter: the adapter count can be right before the RecyclerView has
        // laid out its children, and names are read from attached children. With fewer children
        // than count, only the laid-out rows are returned.
        waitUntil { rv.adapter!!.itemCount == count && !rv.isLayoutRequested && rv.childCount > 0 }
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvCustomer).text.toString() }
    }

    private fun search(a: Activity, text: String) {
        a.findViewById<EditText>(R.id.etSearch).setText(text)
        // 400 ms of looper time passes the search box's debounce so the query is sent; the
        // caller's next wait picks up the answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /**
     * Depth first in child order. A matching view is returned without looking inside it, so a
     * matching ViewGroup hides its own descendants.
     */
    private fun <V : View> views(root: View, type: Class<V>): List<V> = when {
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
        else -> emptyList()
    }

    private fun openDialog(a: Activity, button: Int): AlertDialog {
        a.findViewById<Button>(button).performClick()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Walks from the dialog window's decor view, so every spinner in the dialog is listed in
     * layout order; tests index or destructure the list by position.
     */
    private fun AlertDialog.spinners() = views(window!!.decorView, Spinner::class.java)

    /**
     * Selects the first position whose item equals the label; first() throws
     * NoSuchElementException when none does, so the test fails at the pick.
     */
    private fun Spinner.pick(label: String) =
        setSelection((0 until adapter.count).first { adapter.getItem(it) == label })

    private fun Spinner.labels() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    /**
     * Presses the positive button, used as Search, and returns the list's names once it shows
     * count rows.
     */
    private fun AlertDialog.search(count: Int, a: Activity, list: Int): List<String> {
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return customers(a, list, count)
    }

    private fun assertCall(a: Activity, number: String) {
        val call = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:$number", call.dataString)
    }

    private fun grantCall() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)

    /** A tap on the first row opens [detail] for its id; a long press on it calls its number. */
    private fun tapAndLongPress(a: Activity, list: Int, detail: Class<*>, id: Int, number: String) {
        // Waits for at least one laid-out child, then uses child 0 for both the tap and the long
        // press.
        val row = a.findViewById<RecyclerView>(list).also { rv -> waitUntil { rv.childCount > 0 } }.getChildAt(0)
        row.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(detail.name, open.component!!.className)
        // The id travels as the int extra record_id; 0 is the fallback when it is absent, and no
        // tested id is 0.
        assertEquals(id, open.getIntExtra("record_id", 0))
        // CALL_PHONE is granted before the long press so that it starts ACTION_CALL. The tap's
        // intent has already been consumed above, so assertCall reads the call.
        grantCall()
        row.performLongClick()
        assertCall(a, number)
    }

    private fun <T : Activity> openDetail(card: Int, list: Class<out Activity>, rv: Int, cls: Class<T>): T {
        val a = openList(card, list)
        // SAL's first page holds ten rows while SENP and SEP hold five, so the wait count follows
        // the list class.
        customers(a, rv, if (list == SalListActivity::class.java) 10 else 5)
        a.findViewById<RecyclerView>(rv).getChildAt(0).performClick()
        val d = Robolectric.buildActivity(cls, shadowOf(a).nextStartedActivity).setup().get()
        // The detail loads asynchronously and shows its container only afterwards, so reading
        // fields earlier would see them empty.
        waitUntil { d.findViewById<View>(R.id.detailContainer).visibility == View.VISIBLE }
        return d
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Profile shows first; [tab] shows [id]'s [value]; Call Now dials the record with its id. */
    private fun checkDetail(d: Activity, tab: Int, id: Int, value: String, contact: Contact) {
        assertEquals(contact.name, text(d, R.id.tvCustomer))
        assertEquals("Mobile: ${contact.number}", text(d, R.id.tvMobile))
        assertEquals(View.GONE, d.findViewById<View>(R.id.tabEmployment).visibility)
        // Profile shows first, so the tab is switched before its value is read.
        d.findViewById<Button>(tab).performClick()
        assertEquals(value, text(d, id))
        grantCall()
        d.findViewById<Button>(R.id.btnCallNow).performClick()
        assertCall(d, contact.number)
        // Call Now must both start the call and set pendingContact to the record's name, number
        // and id.
        assertEquals(contact, CallSession.pendingContact)
    }

    @Test
    fun salListOpensOnTheFirstPageAndScrollingLoadsTheNext() {
        val a = openList(R.id.cardSal, SalListActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rvSalList)
        // The first page has ten rows. Scrolling far past the end requests the next page, and the
        // data set's two remaining rows bring the count to twelve.
        waitUntil { rv.adapter!!.itemCount == 10 && rv.childCount > 0 }
        rv.scrollBy(0, 10000)
        waitUntil { rv.adapter!!.itemCount == 12 }
    }

    @Test
    fun salSearchMatchesCompany() {
        val a = openList(R.id.cardSal, SalListActivity::class.java)
        customers(a, R.id.rvSalList, 10)
        search(a, "infosys")
        // The term matches a company name rather than a customer, and only one row has it.
        assertEquals(listOf("Rahul Sharma"), customers(a, R.id.rvSalList, 1))
    }

    @Test
    fun salFilterCascadesSubStatusAndKeepsItsDatesWhenReopened() {
        val a = openList(R.id.cardSal, SalListActivity::class.java)
        customers(a, R.id.rvSalList, 10)
        val d = openDialog(a, R.id.btnFilter)
        // Status and sub-status are the last two spinners in SAL's filter, so takeLast does not
        // depend on the spinners before them.
        val (status, sub) = d.spinners().takeLast(2)
        status.pick("Contacted")
        // The sub-status list is replaced after a status is picked. Comparing every label,
        // placeholder first, waits for exactly the Contacted options.
        waitUntil { sub.labels() == listOf("Select Calling Sub Status", "Call Back", "Follow Up", "Interested") }
        sub.pick("Follow Up")
        // The last two text fields are the called-from and called-to dates, typed as
        // day-month-year.
        val dates = views(d.window!!.decorView, EditText::class.java).takeLast(2)
        dates[0].setText("01-06-2024")
        dates[1].setText("31-08-2024")
        // Only one row matches the status, sub-status and date range together.
        assertEquals(listOf("Kavita Reddy"), d.search(1, a, R.id.rvSalList))
        val reopened = openDialog(a, R.id.btnFilter)
        val again = views(reopened.window!!.decorView, EditText::class.java).takeLast(2)
        assertEquals(listOf("01-06-2024", "31-08-2024"), again.map { it.text.toString() })
        // The status's sub-statuses load again and the applied one stays chosen for the next search.
        val sub2 = reopened.spinners().last()
        val cached = sub2.adapter
        // The reopened sub-status spinner gets a new adapter when its options reload, and the kept
        // choice must be selected on that new adapter.
        waitUntil { sub2.adapter !== cached }
        assertEquals("Follow Up", sub2.selectedItem)
        assertEquals(listOf("Kavita Reddy"), reopened.search(1, a, R.id.rvSalList))
    }

    @Test
    fun salRowTapOpensDetailAndLongPressCalls() {
        val a = openList(R.id.cardSal, SalListActivity::class.java)
        tapAndLongPress(a, R.id.rvSalList, SalDetailActivity::class.java, 1001, "9820011001")
    }

    @Test
    fun senpListLoadsAndSearches() {
        val a = openList(R.id.cardSenp, SenpListActivity::class.java)
        customers(a, R.id.rvSenpList, 5)
        search(a, "9820022003")
        assertEquals(listOf("Lata Pillai"), customers(a, R.id.rvSenpList, 1))
    }

    @Test
    fun senpFilterCascadesIndustryToBusiness() {
        val a = openList(R.id.cardSenp, SenpListActivity::class.java)
        customers(a, R.id.rvSenpList, 5)
        val d = openDialog(a, R.id.btnFilter)
        // In SENP's filter, industry and business are the third and fourth spinners, and picking
        // an industry reloads the business types.
        val (industry, business) = d.spinners().drop(2).take(2)
        industry.pick("Manufacturing")
        waitUntil { business.labels() == listOf("Select Type Of Business", "Textiles", "Auto Parts") }
        business.pick("Textiles")
        val (status, sub) = d.spinners().takeLast(2)
        status.pick("Contacted")
        waitUntil { sub.labels() == listOf("Select Calling Sub Status", "Call Back", "Follow Up", "Interested") }
        sub.pick("Follow Up")
        val dates = views(d.window!!.decorView, EditText::class.java).takeLast(2)
        dates[0].setText("01-06-2024")
        dates[1].setText("30-06-2024")
        assertEquals(listOf("Manoj Agarwal"), d.search(1, a, R.id.rvSenpList))
        // Reopened, the business and sub-status lists load again, the applied ones stay chosen and
        // the dates show as typed, so Search again finds the same rows.
        val reopened = openDialog(a, R.id.btnFilter)
        // Indices 3 and 7 are business and sub-status in the reopened dialog. Both reload, so both
        // adapters must change before the kept selections are read.
        val (business2, sub2) = reopened.spinners().let { listOf(it[3], it[7]) }
        val cached = listOf(business2.adapter, sub2.adapter)
        waitUntil { business2.adapter !== cached[0] && sub2.adapter !== cached[1] }
        assertEquals(listOf("Textiles", "Follow Up"), listOf(business2.selectedItem, sub2.selectedItem))
        val again = views(reopened.window!!.decorView, EditText::class.java).takeLast(2)
        assertEquals(listOf("01-06-2024", "30-06-2024"), again.map { it.text.toString() })
        assertEquals(listOf("Manoj Agarwal"), reopened.search(1, a, R.id.rvSenpList))
    }

    @Test
    fun senpSearchDropsTheEarlierListThatAnswersLate() {
        // The hold matches a request with no search parameter, which is the list's first
        // unfiltered load. The typed search's single row shows first and must still be the only
        // row after release().
        val release = hold("api/senp_list.php") { it.str("search") == null }
        val a = openList(R.id.cardSenp, SenpListActivity::class.java)
        search(a, "9820022003")
        assertEquals(listOf("Lata Pillai"), customers(a, R.id.rvSenpList, 1))
        release()
        assertEquals(listOf("Lata Pillai"), customers(a, R.id.rvSenpList, 1))
    }

    @Test
    fun senpRowTapOpensDetailAndLongPressCalls() {
        val a = openList(R.id.cardSenp, SenpListActivity::class.java)
        tapAndLongPress(a, R.id.rvSenpList, SenpDetailActivity::class.java, 2001, "9820022001")
    }

    @Test
    fun sepListLoadsAndSearches() {
        val a = openList(R.id.cardSep, SepListActivity::class.java)
        customers(a, R.id.rvSepList, 5)
        search(a, "kapoor")
        assertEquals(listOf("Dr. Sameer Kapoor"), customers(a, R.id.rvSepList, 1))
    }

    @Test
    fun sepFilterShowsTheCaPanelAndFiltersByCaYear() {
        val a = openList(R.id.cardSep, SepListActivity::class.java)
        customers(a, R.id.rvSepList, 5)
        val d = openDialog(a, R.id.btnFilter)
        val sp = d.spinners()
        val caYear = sp.last()
        sp[2].pick("CA")
        // Choosing CA shows the CA year spinner's container and hides the fourth spinner's, so
        // visibility is checked on the parents.
        waitUntil { (caYear.parent as View).visibility == View.VISIBLE }
        assertEquals(View.GONE, (sp[3].parent as View).visibility)
        // The CA year list starts with All, followed by two years.
        assertEquals(listOf("All", "2010", "2015"), caYear.labels())
        caYear.pick("2015")
        assertEquals(listOf("CA Nikhil Jain"), d.search(1, a, R.id.rvSepList))
    }

    @Test
    fun sepFilterKeepsTheAppliedSubStatusWhenReopened() {
        val a = openList(R.id.cardSep, SepListActivity::class.java)
        customers(a, R.id.rvSepList, 5)
        val d = openDialog(a, R.id.btnFilter)
        // In SEP's filter, status and sub-status are the first two spinners, unlike SAL and SENP,
        // where they come last.
        val (status, sub) = d.spinners()
        status.pick("Contacted")
        waitUntil { sub.labels() == listOf("Select Calling Sub Status", "Call Back", "Follow Up", "Interested") }
        sub.pick("Follow Up")
        assertEquals(listOf("CA Ritu Khanna"), d.search(1, a, R.id.rvSepList))
        // Reopened, the sub-statuses load again and the applied one stays chosen while the pincode
        // is added.
        val reopened = openDialog(a, R.id.btnFilter)
        val sub2 = reopened.spinners()[1]
        val cached = sub2.adapter
        waitUntil { sub2.adapter !== cached }
        assertEquals("Follow Up", sub2.selectedItem)
        // The first text field is taken as the pincode; adding it must keep the reloaded
        // sub-status selection.
        views(reopened.window!!.decorView, EditText::class.java)[0].setText("411038")
        assertEquals(listOf("CA Ritu Khanna"), reopened.search(1, a, R.id.rvSepList))
    }

    @Test
    fun sepSearchDropsANextPageOfTheEarlierListThatAnswersLate() {
        val rows = server.data.getAsJsonArray("sep")
        // Seven copies of the first row, with ids from 3101 to 3107, bring the table to twelve
        // rows, so a second page exists after the first ten.
        repeat(7) { i -> rows.add(rows[0].asJsonObject.deepCopy().apply { addProperty("id", 3101 + i) }) }
        val a = openList(R.id.cardSep, SepListActivity::class.java)
        val rv = a.findViewById<RecyclerView>(R.id.rvSepList)
        waitUntil { rv.adapter!!.itemCount == 10 && rv.childCount > 0 }
        // Holds only the page 2 request. The scroll starts that page, and the search replaces the
        // list before it answers; once released, the page must not be added to the one-row result.
        val release = hold("api/sep_list.php") { it.int("page") == 2 }
        rv.scrollBy(0, 10000)
        search(a, "kapoor")
        assertEquals(listOf("Dr. Sameer Kapoor"), customers(a, R.id.rvSepList, 1))
        release()
        assertEquals(listOf("Dr. Sameer Kapoor"), customers(a, R.id.rvSepList, 1))
    }

    @Test
    fun sepRowTapOpensDetailAndLongPressCalls() {
        val a = openList(R.id.cardSep, SepListActivity::class.java)
        tapAndLongPress(a, R.id.rvSepList, SepDetailActivity::class.java, 3001, "9820033001")
    }

    @Test
    fun salDetailLoadsAndCallNowDials() {
        val d = openDetail(R.id.cardSal, SalListActivity::class.java, R.id.rvSalList, SalDetailActivity::class.java)
        assertEquals("Duration: 2m 5s", text(d, R.id.tvLastCallDuration))
        checkDetail(d, R.id.btnTabEmployment, R.id.tvGrossSalary, "Gross Salary: 50,000 - 1,00,000",
            Contact("Rahul Sharma", "9820011001", 1001))
    }

    @Test
    fun senpDetailLoadsAndCallNowDials() {
        val d = openDetail(R.id.cardSenp, SenpListActivity::class.java, R.id.rvSenpList, SenpDetailActivity::class.java)
        checkDetail(d, R.id.btnTabEmployment, R.id.tvBusinessName, "Business Type: Textiles",
            Contact("Manoj Agarwal", "9820022001", 2001))
    }

    @Test
    fun sepDetailLoadsAndCallNowDials() {
        val d = openDetail(R.id.cardSep, SepListActivity::class.java, R.id.rvSepList, SepDetailActivity::class.java)
        // Six child views are expected in SEP's employment fields for this record.
        assertEquals(6, d.findViewById<LinearLayout>(R.id.employmentFieldsContainer).childCount)
        checkDetail(d, R.id.btnTabEmployment, R.id.tvTypeProfessional, "Type of Professional: Doctor",
            Contact("Dr. Arvind Menon", "9820033001", 3001))
    }

    @Test
    fun updatingTheCallingStatusShowsAfterTheReload() {
        val d = openDetail(R.id.cardSenp, SenpListActivity::class.java, R.id.rvSenpList, SenpDetailActivity::class.java)
        fun statusDialog(): AlertDialog {
            // The status dialog is reached from the first call log row: its second child opens a
            // popup menu, and the first item is chosen by calling the menu's listener directly.
            val row = d.findViewById<LinearLayout>(R.id.callLogsContainer).getChildAt(0) as LinearLayout
            row.getChildAt(1).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu()
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        // Destructured in layout order as loan type, bank, status and sub-status.
        val (loan, bank, status, sub) = statusDialog().spinners()
        val first = sub.adapter
        // The sub-status adapter is replaced once the current status's options load; waiting for
        // that lets the preselected status be read as the record's current one.
        waitUntil { sub.adapter !== first }
        assertEquals("Contacted", status.selectedItem)
        loan.pick("Business Loan")
        bank.pick("Axis Bank")
        status.pick("Not Interested")
        // Not Interested offers a single sub-status and no placeholder.
        waitUntil { sub.labels() == listOf("Has Existing Loan") }
        val logs = d.findViewById<LinearLayout>(R.id.callLogsContainer)
        // The first call log view is kept so the wait can tell that the logs were rebuilt after
        // the update, not only that the toast appeared.
        val before = logs.getChildAt(0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Status updated" && logs.getChildAt(0) !== before }
        // A new dialog from the rebuilt log row must preselect the saved status in its third
        // spinner.
        assertEquals("Not Interested", statusDialog().spinners()[2].selectedItem)
    }

    @Test
    fun aRecordIdThatIsNotThereShowsTheServersMessage() {
        login()
        // Starts the detail directly with an id that has no record, without going through a list.
        val intent = Intent(RuntimeEnvironment.getApplication(), SalDetailActivity::class.java).putExtra("record_id", 9999)
        val d = Robolectric.buildActivity(SalDetailActivity::class.java, intent).setup().get()
        waitUntil { text(d, R.id.tvLoading) == "Record not found" }
        assertEquals(View.GONE, d.findViewById<View>(R.id.detailContainer).visibility)
    }
}
