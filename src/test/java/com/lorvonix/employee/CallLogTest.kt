/*
 * Checks that a call placed from the app is sent as a call log once the phone goes off-hook and
 * then idle. salList opens the Database Sal list with CALL_PHONE granted. phoneState broadcasts a
 * phone state and idles the main looper so receivers handle it, and talk plays a 42-second call.
 * loggedCalls sums the callLogs arrays across every table in DATABASE_TABLES, so a test compares
 * the sum before and after a call.
 */
package com.lorvonix.employee

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.stubs.DATABASE_TABLES
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calls placed from the app are logged when the phone goes off-hook and then idle. */
@RunWith(RobolectricTestRunner::class)
class CallLogTest : AppTest() {

    private fun salList(): SalListActivity {
        login()
        // Granted before any press that dials.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Uses the Database tab, not Appointments, so the rows come from the Sal database list.
        main.findViewById<Button>(R.id.btnTabDatabase).performClick()
        waitUntil { main.findViewById<View?>(R.id.cardSal) != null }
        main.findViewById<View>(R.id.cardSal).performClick()
        val list = Robolectric.buildActivity(SalListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil { list.findViewById<RecyclerView>(R.id.rvSalList).childCount > 0 }
        return list
    }

    private fun phoneState(state: String) {
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        // Receivers running on the main thread handle the broadcast only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A call of 42 seconds: off-hook, 42 seconds, idle. */
    private fun talk() {
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        // Advancing the clock 42 s between off-hook and idle sets the call's length, shown later
        // as "Duration: 0m 42s".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42))
        phoneState(TelephonyManager.EXTRA_STATE_IDLE)
    }

    /**
     * Rows without a callLogs array count as 0.
     */
    private fun loggedCalls() = DATABASE_TABLES.sumOf { t -> server.table(t).sumOf { it.getAsJsonArray("callLogs")?.size() ?: 0 } }

    @Test
    fun callNowOnASalDetailIsLoggedAndShownAfterTheReload() {
        val list = salList()
        list.findViewById<RecyclerView>(R.id.rvSalList).getChildAt(0).performClick()
        val intent = shadowOf(list).nextStartedActivity
        val detail = Robolectric.buildActivity(SalDetailActivity::class.java, intent).setup().get()
        waitUntil { detail.findViewById<View>(R.id.detailContainer).visibility == View.VISIBLE }
        val before = loggedCalls()
        detail.findViewById<Button>(R.id.btnCallNow).performClick()
        // The started intent is popped and must be ACTION_CALL.
        assertEquals(Intent.ACTION_CALL, shadowOf(detail).nextStartedActivity.action)

        talk()
        // The pending contact is cleared once the call ends.
        assertNull(CallSession.pendingContact)
        waitUntil { loggedCalls() == before + 1 }

        // The same intent opens a fresh detail, which must load the new log's duration.
        val reloaded = Robolectric.buildActivity(SalDetailActivity::class.java, intent).setup().get()
        waitUntil { reloaded.findViewById<TextView>(R.id.tvLastCallDuration).text == "Duration: 0m 42s" }
        reloaded.findViewById<Button>(R.id.btnTabCalling).performClick()
        assertEquals(View.VISIBLE, reloaded.findViewById<View>(R.id.tabCalling).visibility)
    }

    @Test
    fun aContactWithoutADatabaseIdSendsNothing() {
        val list = salList()
        val before = loggedCalls()
        list.findViewById<RecyclerView>(R.id.rvSalList).getChildAt(0).performLongClick()
        // A long press on the list row sets a pending contact with no database id.
        assertNull(CallSession.pendingContact!!.databaseId)

        talk()
        assertNull(CallSession.pendingContact)
        // There is no reply to wait for when nothing should be sent, so a short sleep gives any
        // send time to land before the count is compared.
        Thread.sleep(300)
        assertEquals(before, loggedCalls())
    }
}
