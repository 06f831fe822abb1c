/*
 * Shared base for the NRI and EDU appointment lists. openList reaches a list through the home's
 * Appointments tab, and names, pause, inDialog and pick read and drive what it shows. Here names
 * reads only the rows laid out, and pick and inDialog work directly on the spinner adapter and the
 * latest dialog.
 */
package com.lorvonix.employee

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Base of the Appointments NRI and EDU tests: a list opened from the home's Appointments tab, and the views a user sees. */
abstract class AppointmentNriEduTest : AppTest() {

    fun <T : Activity> openList(type: Class<T>): T {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btnTabAppointment).performClick()
        // Any class other than the NRI list is sent to the EDU card.
        val card = if (type == AppointmentNriListActivity::class.java) R.id.cardNri else R.id.cardEdu
        // The card is awaited because it appears only after the tab click is handled.
        waitUntil { main.findViewById<View?>(card) != null }
        main.findViewById<View>(card).performClick()
        return Robolectric.buildActivity(type, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** The customer names of the rows laid out in [rv]. */
    fun names(rv: RecyclerView): List<String> {
        // Measuring and laying out at 480 by 4000 pixels makes the rows children of the
        // RecyclerView, so only rows that fit that height are read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvCustomer).text.toString() }
    }

    /** Lets the debounce delay of a search pass. */
    fun pause() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))

    /** The views of [type] in the latest dialog, in screen order. */
    fun <T : View> inDialog(type: Class<T>): List<T> {
        // Lists each view before its descendants, depth first, so the filtered views keep layout
        // order and tests can index them, as with spinners[2] or the second EditText.
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance(type)
    }

    /** Waits for [label] among the spinner's items and selects it. */
    fun pick(spinner: Spinner, label: String) {
        waitUntil { (0 until spinner.adapter.count).any { spinner.adapter.getItem(it) == label } }
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == label })
        // Idling runs the selection listener and whatever it posts, such as a dependent spinner's
        // load.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
