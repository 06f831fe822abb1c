/*
 * Checks the Appointments Sal list: paging, a search over every page, a stale page reply, the
 * cascading filter with its kept choices, and the detail and call from a row. The list holds the
 * twelve names in all, in the order the server pages them, ten on the first page.
 */
package com.lorvonix.employee

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppointmentSalTest : AppointmentFragmentScreens() {

    /**
     * The first 10 names form page one and the last two form page two.
     */
    private val all = listOf("Aarav Shah", "Priya Nair", "Rohan Mehta", "Sneha Kulkarni", "Vikram Rao", "Anjali Desai",
        "Karan Malhotra", "Neha Joshi", "Arjun Iyer", "Pooja Patil", "Siddharth Jain", "Meera Pillai")

    private fun open() = openList(R.id.cardSal, AppointmentSalListActivity::class.java)
    private val AppointmentSalListActivity.rv get() = findViewById<RecyclerView>(R.id.rvAppointmentSalList)

    @Test
    fun listShowsTheFirstPageAndScrollingAddsTheSecond() {
        val list = open()
        assertEquals(all.take(10), names(list.rv))
        // Scrolling needs laid-out rows, so they are awaited first; 10,000 pixels reaches the end
        // and asks for page 2.
        waitUntil { list.rv.childCount > 0 }
        list.rv.scrollBy(0, 10_000)
        waitUntil { names(list.rv).size == 12 }
        assertEquals(all, names(list.rv))
    }

    @Test
    fun searchMatchesTheCompanyOnEveryPage() {
        val list = open()
        // Siddharth Jain is the eleventh name, so the result shows the search reaches past the
        // first page.
        search(list, list.rv, "wipro", listOf("Rohan Mehta", "Karan Malhotra", "Siddharth Jain"))
    }

    @Test
    fun searchDropsANextPageOfTheEarlierListThatAnswersLate() {
        val list = open()
        waitUntil { list.rv.childCount > 0 }
        // hold keeps the page 2 request unanswered until release is called, so the search reply
        // lands first.
        val release = hold("api/appointment_sal_list.php") { it.int("page") == 2 }
        list.rv.scrollBy(0, 10_000)
        val wipro = listOf("Rohan Mehta", "Karan Malhotra", "Siddharth Jain")
        search(list, list.rv, "wipro", wipro)
        // The held page 2 then answers. The list must still equal the three matches, with no page
        // 2 rows added.
        release()
        waitUntil { names(list.rv) == wipro }
    }

    @Test
    fun filterCascadesStateToSubLocationAndStatusToSubStatus() {
        val list = open()
        // Ready only when the gross salary and state spinners each hold more than one item; the
        // dialog is reopened until they do.
        val (dialog, sp) = openFilter(list) { it[0].count > 1 && it[5].count > 1 }
        // Indices follow the dialog order: 0 gross salary, 5 state, 6 location, 7 sub location, 8
        // status, 9 sub status. Each pick waits for the items its predecessor loads.
        pick(sp[0], "Below 50K")
        pick(sp[5], "Maharashtra")
        pick(sp[6], "Mumbai")
        pick(sp[7], "Bandra")
        pick(sp[8], "Appointment Fixed")
        pick(sp[9], "Meeting Today")
        apply(dialog, list.rv, listOf("Pooja Patil"))
        // Reopened, the lists load again and the applied location, sub location and sub status stay chosen.
        val (again, sp2) = openFilter(list) { true }
        // Adapters are captured on opening, so a later wait can tell when each spinner has been
        // given a reloaded list.
        val cached = sp2.map { it.adapter }
        waitUntil { sp2[9].adapter !== cached[9] && sp2[6].adapter !== cached[6] && sp2[6].count > 1 }
        assertEquals("Mumbai", sp2[6].selectedItem)
        assertEquals("Meeting Today", sp2[9].selectedItem)
        // Sub location reloads only after location is restored, so it is awaited in a second step.
        waitUntil { sp2[7].adapter !== cached[7] && sp2[7].count > 1 }
        assertEquals("Bandra", sp2[7].selectedItem)
        apply(again, list.rv, listOf("Pooja Patil"))
    }

    @Test
    fun rowTapOpensTheDetailAndLongPressCalls() {
        val list = open()
        val intent = tapRow(list, list.rv, 0)
        val detail = Robolectric.buildActivity(AppointmentSalDetailActivity::class.java, intent).setup().get()
        checkDetail(detail, "Aarav Shah", "9820010001")
        val history = texts(detail.findViewById(R.id.statusHistoryContainer))
        assertTrue(history.containsAll(listOf("Status: Documents Pending", "Status: Appointment Fixed", "Sub Status: Meeting Today")))
        assertEquals("Gross Salary: Below 50K", detail.findViewById<TextView>(R.id.tvGrossSalary).text.toString())
        assertTrue(texts(detail.findViewById(R.id.bankAccountContainer)).contains("IFSC Code: HDFC0001234"))

        // Row 1 is the second name, Priya Nair, so the call must carry her number and database id
        // 1002.
        val call = longPressRow(list, list.rv, 1)
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:9820010002", call.dataString)
        assertEquals(1002, CallSession.pendingContact?.databaseId)
    }
}
