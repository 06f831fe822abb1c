/*
 * Holds the screen logic shared by the appointment detail subclasses: view lookup, switching
 * between six tab panels, card lists for bank accounts, bank relationships, status history and
 * call logs, and permission-gated calling. A subclass must call initializeViews after setting its
 * layout and before setupTabs, showTab or any bind method, because those read lateinit views. Each
 * bind method clears its container and then adds either one placeholder line or one white card per
 * item, with values formatted through display and addHistoryText. makeCall parks the number and
 * name when CALL_PHONE is missing, and onRequestPermissionsResult, keyed by the subclass's request
 * code, either completes the call or refuses it with a toast.
 */
package com.lorvonix.employee

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.lorvonix.employee.network.AppointmentStatusEntry
import com.lorvonix.employee.network.BankAccountDetail
import com.lorvonix.employee.network.CallLogEntry
import com.lorvonix.employee.network.RelationBankDetail

/**
 * The tabs, history cards and call handling of the SAL, SENP and SEP appointment details. Each
 * screen loads its own record and binds its profile and employment fields.
 */
abstract class AppointmentDetailActivity : AppCompatActivity() {

    /**
     * Supplied by each subclass so its permission result is recognised here; other request codes
     * are ignored by this class.
     */
    protected abstract val requestCallPermissionCode: Int
    /** The loaded record's database id, stored with a call placed from here. */
    protected abstract val databaseId: Int?

    protected lateinit var tvLoading: TextView
    /**
     * These are protected so a subclass can switch between its loading state and the detail view
     * and can pick the default tab itself.
     */
    protected lateinit var detailContainer: LinearLayout
    protected lateinit var tabProfile: LinearLayout
    private lateinit var tabEmployment: LinearLayout
    private lateinit var tabStatus: LinearLayout
    private lateinit var tabCalling: LinearLayout
    private lateinit var tabBankAccount: LinearLayout
    private lateinit var tabRelationBank: LinearLayout
    private lateinit var bankAccountContainer: LinearLayout
    private lateinit var relationBankContainer: LinearLayout
    private lateinit var statusHistoryContainer: LinearLayout
    private lateinit var callLogsContainer: LinearLayout
    private lateinit var tvLastCallDuration: TextView
    private lateinit var tvLastCallAt: TextView

    /**
     * Hold a call between the permission request and its result; both are reset as soon as the
     * result arrives.
     */
    private var pendingCallNumber: String? = null
    private var pendingCallName: String? = null

    /**
     * Must run after the subclass sets a layout that contains every one of these ids.
     */
    protected fun initializeViews() {
        tvLoading = findViewById(R.id.tvLoading)
        detailContainer = findViewById(R.id.detailContainer)
        tabProfile = findViewById(R.id.tabProfile)
        tabEmployment = findViewById(R.id.tabEmployment)
        tabStatus = findViewById(R.id.tabStatus)
        tabCalling = findViewById(R.id.tabCalling)
        tabBankAccount = findViewById(R.id.tabBankAccount)
        tabRelationBank = findViewById(R.id.tabRelationBank)
        bankAccountContainer = findViewById(R.id.bankAccountContainer)
        relationBankContainer = findViewById(R.id.relationBankContainer)
        statusHistoryContainer = findViewById(R.id.statusHistoryContainer)
        callLogsContainer = findViewById(R.id.callLogsContainer)
        tvLastCallDuration = findViewById(R.id.tvLastCallDuration)
        tvLastCallAt = findViewById(R.id.tvLastCallAt)
    }

    /**
     * Only wires the clicks; the tab visible at first depends on the layout or on the subclass
     * calling showTab.
     */
    protected fun setupTabs() {
        findViewById<View>(R.id.btnTabProfile).setOnClickListener { showTab(tabProfile) }
        findViewById<View>(R.id.btnTabEmployment).setOnClickListener { showTab(tabEmployment) }
        findViewById<View>(R.id.btnTabStatus).setOnClickListener { showTab(tabStatus) }
        findViewById<View>(R.id.btnTabCalling).setOnClickListener { showTab(tabCalling) }
        findViewById<View>(R.id.btnTabBankAccount).setOnClickListener { showTab(tabBankAccount) }
        findViewById<View>(R.id.btnTabRelationBank).setOnClickListener { showTab(tabRelationBank) }
    }

    /**
     * Every tab is hidden first, so exactly one is visible. A new tab must be added to this list
     * or it will stay on screen next to the others.
     */
    protected fun showTab(tabToShow: View) {
        tabProfile.visibility = View.GONE
        tabEmployment.visibility = View.GONE
        tabStatus.visibility = View.GONE
        tabBankAccount.visibility = View.GONE
        tabRelationBank.visibility = View.GONE
        tabCalling.visibility = View.GONE
        tabToShow.visibility = View.VISIBLE
    }


    /**
     * Each bank account becomes a card with five fixed label lines, in list order.
     */
    protected fun bindBankAccounts(list: List<BankAccountDetail>) {
        // Clearing first means binding twice replaces the cards instead of adding duplicates.
        bankAccountContainer.removeAllViews()

        if (list.isEmpty()) {
            val empty = TextView(this)
            empty.text = "No bank account details found"
            empty.textSize = 14f
            // setPadding takes raw pixels, while textSize is in sp, so the spacing does not scale
            // with screen density.
            empty.setPadding(14, 14, 14, 14)
            bankAccountContainer.addView(empty)
            return
        }

        list.forEach { item ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(android.graphics.Color.WHITE)
                setPadding(14, 14, 14, 14)
            }

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // A 10 px bottom margin separates each card from the next one.
                setMargins(0, 0, 0, 10)
            }

            // The order of these calls sets the order of the lines on the card.
            addHistoryText(card, "Bank Name", item.bankName)
            addHistoryText(card, "Account Type", item.accountType)
            addHistoryText(card, "Account Number", item.accountNumber)
            addHistoryText(card, "Branch Name", item.branchName)
            addHistoryText(card, "IFSC Code", item.ifscCode)

            bankAccountContainer.addView(card, params)
        }
    }

    /**
     * Uses the same card pattern as the bank accounts, with nine loan fields shown as the strings
     * received and no number or date formatting.
     */
    protected fun bindRelationBanks(list: List<RelationBankDetail>) {
        // Cleared before binding, for the same reason as the bank account list.
        relationBankContainer.removeAllViews()

        if (list.isEmpty()) {
            val empty = TextView(this)
            empty.text = "No relationship with bank details found"
            empty.textSize = 14f
            empty.setPadding(14, 14, 14, 14)
            relationBankContainer.addView(empty)
            return
        }

        list.forEach { item ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(android.graphics.Color.WHITE)
                setPadding(14, 14, 14, 14)
            }

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 10)
            }

            addHistoryText(card, "Bank Name", item.bankName)
            addHistoryText(card, "Loan Type", item.loanType)
            addHistoryText(card, "Loan Amount", item.loanAmount)
            addHistoryText(card, "ROI", item.roi)
            addHistoryText(card, "Tenure", item.tenure)
            addHistoryText(card, "EMI", item.emi)
            addHistoryText(card, "First EMI Date", item.firstEmiDate)
            addHistoryText(card, "Last EMI Date", item.lastEmiDate)
            addHistoryText(card, "Loan Account Number", item.loanAccountNumber)

            relationBankContainer.addView(card, params)
        }
    }

    /**
     * Unlike the other lists, each card here has a bold heading; the heading uses display, so a
     * missing status reads "Status: -".
     */
    protected fun bindStatusHistory(history: List<AppointmentStatusEntry>) {
        // Cleared before binding, for the same reason as the bank account list.
        statusHistoryContainer.removeAllViews()

        if (history.isEmpty()) {
            val empty = TextView(this)
            empty.text = "No appointment status history found."
            empty.textSize = 14f
            empty.setPadding(14, 14, 14, 14)
            statusHistoryContainer.addView(empty)
            return
        }

        // Cards follow the order of the list as given, with no sorting by date here.
        history.forEach { item ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 14, 14, 14)
                setBackgroundColor(android.graphics.Color.WHITE)
            }

            // The status is the bold heading of each card. The remaining fields follow as plain
            // label lines.
            val title = TextView(this).apply {
                text = "Status: ${display(item.status)}"
                textSize = 15f
                setTypeface(null, android.graphics.Typeface.BOLD)
            }
            card.addView(title)

            addHistoryText(card, "Bank", item.bankName)
            addHistoryText(card, "Product", item.productName)
            addHistoryText(card, "Sub Status", item.subStatus)
            addHistoryText(card, "Notes", item.notes)
            addHistoryText(card, "Created By", item.createdBy)
            addHistoryText(card, "Date", item.createdAt)

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 10)
            }
            statusHistoryContainer.addView(card, params)
        }
    }

    /**
     * The last-call summary is set before the empty check, so it updates even when there are no
     * logs.
     */
    protected fun bindCallLogs(logs: List<CallLogEntry>, lastDuration: Int?, lastAt: String?) {
        // A null duration shows "-", while 0 shows "0 sec", so "no data" and a zero-length call
        // look different.
        tvLastCallDuration.text = "Duration: ${if (lastDuration != null) formatDuration(lastDuration) else "-"}"
        // A blank lastAt also shows "-", the same as a null one.
        tvLastCallAt.text = "Date: ${if (!lastAt.isNullOrBlank()) lastAt else "-"}"

        // Cleared before binding, so reloading replaces the call cards instead of appending to
        // them.
        callLogsContainer.removeAllViews()
        if (logs.isEmpty()) {
            val empty = TextView(this)
            empty.text = "No call logs found."
            empty.textSize = 14f
            empty.setPadding(14, 14, 14, 14)
            callLogsContainer.addView(empty)
            return
        }

        logs.forEach { call ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 14, 14, 14)
                setBackgroundColor(android.graphics.Color.WHITE)
            }

            val line1 = TextView(this).apply {
                // The number and the direction are shown exactly as stored, with no formatting or
                // mapping.
                text = "Contact: ${display(call.contactNumber)}"
                textSize = 14f
            }
            card.addView(line1)

            val line2 = TextView(this).apply {
                text = "Direction: ${display(call.direction)}"
                textSize = 14f
            }
            card.addView(line2)

            val line3 = TextView(this).apply {
                // formatDuration turns a null or non-positive duration into "0 sec".
                text = "Duration: ${formatDuration(call.durationSeconds)}"
                textSize = 14f
            }
            card.addView(line3)

            val line4 = TextView(this).apply {
                text = "Date: ${display(call.createdAt)}"
                textSize = 12f
                // The date line is smaller and greyed so it reads as secondary to the call details
                // above it.
                setTextColor(android.graphics.Color.rgb(122, 143, 181))
            }
            card.addView(line4)

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 10)
            }

            callLogsContainer.addView(card, params)
        }
    }

    /**
     * Null, zero and negative values all give "0 sec". For example, 125 gives "2 min 5 sec", 60
     * gives "1 min 0 sec" and 45 gives "45 sec".
     */
    private fun formatDuration(seconds: Int?): String {
        if (seconds == null || seconds <= 0) return "0 sec"
        // Integer division splits the total; for example, 3605 gives "60 min 5 sec", because hours
        // are never split out.
        val min = seconds / 60
        val sec = seconds % 60
        return if (min > 0) "$min min $sec sec" else "$sec sec"
    }

    /**
     * Null, empty and whitespace-only values all show as "-".
     */
    protected fun display(value: String?): String = if (value.isNullOrBlank()) "-" else value

    /**
     * Adds one "Label: value" line to a card, using "-" for a missing value. Every card builder
     * here shares it.
     */
    protected fun addHistoryText(parent: LinearLayout, label: String, value: String?) {
        val tv = TextView(this)
        tv.text = "$label: ${display(value)}"
        tv.textSize = 14f
        tv.setPadding(0, 5, 0, 5)
        parent.addView(tv)
    }

    /**
     * Without CALL_PHONE, the number and name are parked and the call resumes in
     * onRequestPermissionsResult. Nothing is dialled on this pass.
     */
    protected fun makeCall(number: String, name: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            pendingCallNumber = number
            pendingCallName = name
            // A second call before the result arrives overwrites the parked values, so only the
            // latest number is dialled.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), requestCallPermissionCode)
            return
        }

        // The contact is stored before the dialer starts. databaseId is null if no record has
        // loaded yet.
        CallSession.pendingContact = Contact(
            name,
            number,
            databaseId
        )
        // The number is placed after "tel:" exactly as received from the record, with no
        // reformatting.
        val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
        // ACTION_CALL starts the call directly without a confirmation step, which is why the
        // permission check above comes first.
        startActivity(callIntent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Other request codes fall through to super only.
        if (requestCode == requestCallPermissionCode) {
            // An empty grantResults array counts as denied. Only index 0 is read because only
            // CALL_PHONE is requested.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            // Copied to locals so the fields can be cleared before anything is dialled.
            val number = pendingCallNumber
            val name = pendingCallName
            // The pending values are cleared before the outcome is checked, so a later grant can
            // never dial a stale number.
            pendingCallNumber = null
            pendingCallName = null

            // A grant with no parked number, for example a result that arrives after the values
            // were cleared, shows the same toast as a denial.
            if (granted && !number.isNullOrBlank()) {
                // makeCall checks the permission again. Since it is now granted, this goes
                // straight to the dialer and does not loop.
                makeCall(number, name ?: "Unknown")
            } else {
                Toast.makeText(this, "Call permission is required to place calls.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
