/*
 * Checks the Appointments Sep list: load, a search by customer, a late reply to an earlier search,
 * the filter cascade from state to sub location with profession, the detail and call, and a detail
 * opened for a record that does not exist.
 */
package com.lorvonix.employee

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppointmentSepTest : AppointmentFragmentScreens() {

    private fun open() = openList(R.id.cardSep, AppointmentSepListActivity::class.java)
    private val AppointmentSepListActivity.rv get() = findViewById<RecyclerView>(R.id.rvAppointmentSepList)

    @Test
    fun listLoadsAndSearchMatchesTheCustomer() {
        val list = open()
        assertEquals(listOf("Dr. Kavita Sharma", "Dr. Imran Khan", "Nikhil Bansal", "Ritu Agarwal"), names(list.rv))
        search(list, list.rv, "bansal", listOf("Nikhil Bansal"))
    }

    @Test
    fun anEarlierSearchThatAnswersLateLeavesTheNewerResults() {
        val list = open()
        // Holds only the request whose search parameter is "sharma", so the later "bansal" request
        // answers at once.
        val release = hold("api/appointment_sep_list.php") { it.str("search") == "sharma" }
        list.findViewById<TextView>(R.id.etSearch).text = "sharma"
        // 400 ms of looper time lets the "sharma" search fire, so its request is sent and held
        // before the next search starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        search(list, list.rv, "bansal", listOf("Nikhil Bansal"))
        // The stale "sharma" reply arrives last, and the list must keep the "bansal" result.
        release()
        waitUntil { names(list.rv) == listOf("Nikhil Bansal") }
    }

    @Test
    fun filterCascadesStateToSubLocationWithTheProfession() {
        val list = open()
        // Only the state spinner at index 2 is awaited here; pick waits for every other label
        // itself.
        val (dialog, sp) = openFilter(list) { it[2].count > 1 }
        // Dialog order: 0 status, 1 sub status, 2 state, 3 location, 4 sub location, 5 profession.
        pick(sp[0], "Appointment Fixed")
        pick(sp[1], "Meeting Today")
        pick(sp[2], "Maharashtra")
        pick(sp[3], "Mumbai")
        pick(sp[4], "Bandra")
        pick(sp[5], "Doctor")
        apply(dialog, list.rv, listOf("Dr. Imran Khan"))
        // Reopened, the lists load again and the applied sub-status, location and sub-location stay chosen.
        val (again, sp2) = openFilter(list) { true }
        val cached = sp2.map { it.adapter }
        // Sub status and location must have new adapters, and location must have items, before
        // their restored choices are read.
        waitUntil { sp2[1].adapter !== cached[1] && sp2[3].adapter !== cached[3] && sp2[3].count > 1 }
        assertEquals("Meeting Today", sp2[1].selectedItem)
        assertEquals("Mumbai", sp2[3].selectedItem)
        // Sub location loads from the restored location, so it is awaited afterwards.
        waitUntil { sp2[4].adapter !== cached[4] && sp2[4].count > 1 }
        assertEquals("Bandra", sp2[4].selectedItem)
        apply(again, list.rv, listOf("Dr. Imran Khan"))
    }

    @Test
    fun rowTapOpensTheDetailAndLongPressCalls() {
        val list = open()
        val detail = Robolectric.buildActivity(AppointmentSepDetailActivity::class.java, tapRow(list, list.rv, 0)).setup().get()
        checkDetail(detail, "Dr. Kavita Sharma", "9840030001")
        val history = texts(detail.findViewById(R.id.statusHistoryContainer))
        assertTrue(history.containsAll(listOf("Status: Documents Pending", "Status: Appointment Fixed", "Sub Status: Rescheduled")))
        assertEquals("Type of Professional: Doctor", detail.findViewById<TextView>(R.id.tvTypeProfessional).text.toString())
        assertTrue(texts(detail.findViewById(R.id.employmentFieldsContainer)).contains("Qualification: MBBS"))

        // Row 3 is the fourth name, Ritu Agarwal, so the call goes to 9840030004 with database id
        // 3004.
        val call = longPressRow(list, list.rv, 3)
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:9840030004", call.dataString)
        assertEquals(3004, CallSession.pendingContact?.databaseId)
    }

    @Test
    fun unknownRecordShowsTheServerMessage() {
        login()
        // The detail is opened straight from an intent with record id 999, without going through a
        // list.
        val intent = Intent().putExtra("record_id", 999)
        val detail = Robolectric.buildActivity(AppointmentSepDetailActivity::class.java, intent).setup().get()
        // The loading label must show the message the server returns for an unknown id.
        waitUntil { detail.findViewById<TextView>(R.id.tvLoading).text == "Record not found" }
    }
}
