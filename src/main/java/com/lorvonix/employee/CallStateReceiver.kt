/*
 * Turns phone-state broadcasts into one call log per placed call. An off-hook broadcast while a
 * contact is pending stores the elapsed-realtime clock in the shared companion field. The next
 * idle broadcast consumes both that time and the pending contact, so each call is measured and
 * uploaded at most once.
 */
package com.lorvonix.employee

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.telephony.TelephonyManager

/**
 * Logs each call placed from the app: when the call to [CallSession.pendingContact] goes off-hook and
 * then back to idle, the whole seconds off-hook are sent with [CallLogUploader] for a contact linked
 * to a database record, and the pending contact is cleared.
 */
class CallStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
            TelephonyManager.EXTRA_STATE_OFFHOOK ->
                if (CallSession.pendingContact != null && offHookAt == null) offHookAt = SystemClock.elapsedRealtime()
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // Idle before any off-hook is the state before the call, not its end.
                val start = offHookAt ?: return
                offHookAt = null
                val contact = CallSession.pendingContact ?: return
                CallSession.pendingContact = null
                // Integer division drops the remainder. For example, 65,900 ms off-hook is logged
                // as 65 seconds.
                val seconds = ((SystemClock.elapsedRealtime() - start) / 1000).toInt()
                // A contact without a database id is still cleared, but nothing is uploaded for
                // it.
                contact.databaseId?.let { CallLogUploader.logCall(context, it, contact.number, "outgoing", seconds) }
            }
        }
    }

    private companion object {
        /** Receivers are made anew for each broadcast, so the off-hook time lives here. */
        var offHookAt: Long? = null
    }
}
