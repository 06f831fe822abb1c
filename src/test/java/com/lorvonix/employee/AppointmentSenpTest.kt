/*
 * Checks the Appointments Senp list: load and a search by mobile number, the industry-to-business
 * and status-to-sub-status cascades with choices kept on reopening, and the detail and call from a
 * row. It uses the shared helpers, so every step ends in a wait on the resulting names or views.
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
class AppointmentSenpTest : AppointmentFragmentScreens() {

    private fun open() = openList(R.id.cardSenp, AppointmentSenpListActivity::class.java)
    private val AppointmentSenpListActivity.rv get() = findViewById<RecyclerView>(R.id.rvAppointmentSenpList)

    @Test
    fun listLoadsAndSearchMatchesTheMobile() {
        val list = open()
        assertEquals(listOf("Rajesh Gupta", "Sunita Reddy", "Manoj Tiwari", "Lakshmi Menon"), names(list.rv))
        // A full mobile number matches one row, Lakshmi Menon, the fourth.
        search(list, list.rv, "9830020004", listOf("Lakshmi Menon"))
    }

    @Test
    fun filterCascadesIndustryToBusinessAndStatusToSubStatus() {
        val list = open()
        // The dialog is reopened until industry and status each have more than one item; business
        // at 3 and sub status at 7 load from those picks.
        val (dialog, sp) = openFilter(list) { it[2].count > 1 && it[6].count > 1 }
        pick(sp[2], "Manufacturing")
        pick(sp[3], "Textiles")
        pick(sp[6], "Appointment Fixed")
        pick(sp[7], "Rescheduled")
        apply(dialog, list.rv, listOf("Sunita Reddy"))
        // Reopened, the businesses and sub-statuses load again and the applied ones stay chosen.
        val (again, sp2) = openFilter(list) { true }
        val cached = sp2.map { it.adapter }
        // Each reloaded spinner is detected by a new adapter instance, not by its item count.
        waitUntil { sp2[3].adapter !== cached[3] && sp2[7].adapter !== cached[7] }
        assertEquals("Textiles", sp2[3].selectedItem)
        assertEquals("Rescheduled", sp2[7].selectedItem)
        apply(again, list.rv, listOf("Sunita Reddy"))
    }

    @Test
    fun rowTapOpensTheDetailAndLongPressCalls() {
        val list = open()
        val detail = Robolectric.buildActivity(AppointmentSenpDetailActivity::class.java, tapRow(list, list.rv, 0)).setup().get()
        checkDetail(detail, "Rajesh Gupta", "9830020001")
        val history = texts(detail.findViewById(R.id.statusHistoryContainer))
        assertTrue(history.containsAll(listOf("Status: Documents Pending", "Status: Appointment Fixed", "Bank: Axis Bank")))
        assertEquals("Industry: Manufacturing", detail.findViewById<TextView>(R.id.tvIndustry).text.toString())
        assertTrue(texts(detail.findViewById(R.id.relationBankContainer)).contains("Loan Account Number: LAN778812"))

        // Row 2 is Manoj Tiwari, so the call goes to 9830020003 with database id 2003.
        val call = longPressRow(list, list.rv, 2)
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:9830020003", call.dataString)
        assertEquals(2003, CallSession.pendingContact?.databaseId)
    }
}
