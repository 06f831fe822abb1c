/*
 * Shows one record fetched by id from the API across five switchable tabs, lets the user save a
 * new calling status through a dialog, and dials the record's mobile number. onCreate reads the
 * record id and a stored API token, wires the tabs and calls loadDetail. loadDetail fills
 * currentRecord and the option lists that the status dialog and the call button read later. The
 * dialog opens from the overflow menu on a call-log row, and a successful submit reloads the whole
 * detail. Dialing needs CALL_PHONE; when the permission is only granted in response to a request,
 * the permission callback retries with currentRecord.
 */
package com.lorvonix.employee

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lorvonix.employee.network.BankAccountDetail
import com.lorvonix.employee.network.CallLogEntry
import com.lorvonix.employee.network.CallingBankOption
import com.lorvonix.employee.network.CallingHistoryEntry
import com.lorvonix.employee.network.CallingStatusOption
import com.lorvonix.employee.network.CallingTypeLoanOption
import com.lorvonix.employee.network.RelationBankDetail
import com.lorvonix.employee.network.RetrofitClient
import com.lorvonix.employee.network.SalRecord
import com.lorvonix.employee.network.UpdateCallingStatusRequest
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Detail screen for a single record, with Profile, Employment, Calling,
 * Bank Account and Relation Bank tabs and a "Call Now" button. Expects the
 * record id in the "record_id" intent extra.
 */
class SalDetailActivity : AppCompatActivity() {

    /**
     * Raw API token from shared preferences; every request sends it as "Bearer $token".
     */
    private var token: String = ""
    /**
     * Record id from the intent; it is sent with the detail fetch and with every status update.
     */
    private var recordId: Int = 0
    /**
     * Stays null until a detail load succeeds, so the Call Now button and the permission callback
     * do nothing before then.
     */
    private var currentRecord: SalRecord? = null

    // Form master options, taken from the API response once the detail loads.
    private var statusOptions: List<CallingStatusOption> = emptyList()
    /**
     * Replaced both by loadDetail and by the sub-status fetch in the status dialog; the dialog's
     * Update button reads whichever list was assigned last.
     */
    private var subStatusOptions: List<CallingStatusOption> = emptyList()
    private var typeLoanOptions: List<CallingTypeLoanOption> = emptyList()
    private var bankOptions: List<CallingBankOption> = emptyList()

    companion object {
        const val EXTRA_RECORD_ID = "record_id"
        // Matched in onRequestPermissionsResult to recognise the CALL_PHONE request made by
        // placeCall.
        private const val REQUEST_CALL_PERMISSION_CODE = 2002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sal_detail)

        // A missing extra yields 0, so an absent id and a non-positive id both fail the check
        // below.
        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        val prefs = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
        token = prefs.getString("api_token", "") ?: ""
        // The early return leaves the tabs unwired and the Call Now button without a listener;
        // only the message in tvLoading is shown.
        if (recordId <= 0 || token.isEmpty()) {
            findViewById<TextView>(R.id.tvLoading).text = "Missing record or not logged in"
            return
        }

        setupTabs()
        loadDetail()

        findViewById<Button>(R.id.btnCallNow).setOnClickListener {
            val rec = currentRecord ?: return@setOnClickListener
            placeCall(rec)
        }
    }

    private fun setupTabs() {
        val profileTab = findViewById<LinearLayout>(R.id.tabProfile)
        val employmentTab = findViewById<LinearLayout>(R.id.tabEmployment)
        val callingTab = findViewById<LinearLayout>(R.id.tabCalling)
        val bankAccountTab = findViewById<LinearLayout>(R.id.tabBankAccount)
        val relationBankTab = findViewById<LinearLayout>(R.id.tabRelationBank)
        val btnProfile = findViewById<Button>(R.id.btnTabProfile)
        val btnEmployment = findViewById<Button>(R.id.btnTabEmployment)
        val btnCalling = findViewById<Button>(R.id.btnTabCalling)
        val btnBankAccount = findViewById<Button>(R.id.btnTabBankAccount)
        val btnRelationBank = findViewById<Button>(R.id.btnTabRelationBank)

        // Compares views by identity, so exactly the passed tab becomes visible and the other four
        // are hidden.
        fun show(tab: View) {
            profileTab.visibility = if (tab === profileTab) View.VISIBLE else View.GONE
            employmentTab.visibility = if (tab === employmentTab) View.VISIBLE else View.GONE
            callingTab.visibility = if (tab === callingTab) View.VISIBLE else View.GONE
            bankAccountTab.visibility = if (tab === bankAccountTab) View.VISIBLE else View.GONE
            relationBankTab.visibility = if (tab === relationBankTab) View.VISIBLE else View.GONE
        }

        btnProfile.setOnClickListener { show(profileTab) }
        btnEmployment.setOnClickListener { show(employmentTab) }
        btnCalling.setOnClickListener { show(callingTab) }
        btnBankAccount.setOnClickListener { show(bankAccountTab) }
        btnRelationBank.setOnClickListener { show(relationBankTab) }
        findViewById<Button>(R.id.btnTabCalling).setOnClickListener { show(callingTab) }
    }

    /**
     * Runs on lifecycleScope, so the request is cancelled if the activity is destroyed; it runs
     * again after each successful status update.
     */
    private fun loadDetail() {
        val tvLoading = findViewById<TextView>(R.id.tvLoading)
        val container = findViewById<LinearLayout>(R.id.detailContainer)

        lifecycleScope.launch {
            try {
                val res = RetrofitClient.apiService.getSalDetail("Bearer $token", recordId)
                val rec = res.record
                // Needs both the success flag and a non-null record; otherwise the server message,
                // or a fallback, replaces the loading text and the detail container stays hidden.
                if (res.success && rec != null) {
                    currentRecord = rec
                    // The option lists are stored before any binding, so the status dialog sees
                    // the lists from the latest successful load.
                    statusOptions = res.callingStatusOptions ?: emptyList()
                    subStatusOptions = res.callingSubStatusOptions ?: emptyList()
                    typeLoanOptions = res.callingTypeLoanOptions ?: emptyList()
                    bankOptions = res.callingBankOptions ?: emptyList()
                    bindProfileTab(rec)
                    bindEmploymentTab(rec)
                    bindLastCall(res.lastCallDurationSeconds, res.lastCallAt)
                    val logs = res.callLogs ?: emptyList()
                    val hist = res.callingHistory ?: emptyList()
                    bindTimeline(logs, hist)
                    bindBankAccounts(res.bankAccounts ?: emptyList())
                    bindRelationBanks(res.relationBanks ?: emptyList())

                    findViewById<android.widget.TextView>(R.id.tvCustomer).text = rec.customer ?: "Unknown"
                    tvLoading.visibility = View.GONE
                    container.visibility = View.VISIBLE
                } else {
                    tvLoading.text = res.message ?: "Failed to load record"
                }
            } catch (e: Exception) {
                // Network and parsing exceptions end up here; the message goes into the loading
                // view, which is still visible because the container was never shown.
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }

    /**
     * Each null field is shown as "-".
     */
    private fun bindProfileTab(rec: SalRecord) {
        findViewById<android.widget.TextView>(R.id.tvMobile).text = "Mobile: ${rec.mobile ?: "-"}"
        findViewById<android.widget.TextView>(R.id.tvEmail).text = "Email: ${rec.email ?: "-"}"
        findViewById<android.widget.TextView>(R.id.tvAltMobile).text = "Alternative Mobile: ${rec.alternativeMobile ?: "-"}"
        findViewById<android.widget.TextView>(R.id.tvCompany).text = "Company: ${rec.company ?: "-"}"
        findViewById<android.widget.TextView>(R.id.tvPincode).text = "Pincode: ${rec.pincode ?: "-"}"
        findViewById<android.widget.TextView>(R.id.tvState).text = "State: ${rec.state ?: "-"}"
        findViewById<android.widget.TextView>(R.id.tvLocation).text = "Location: ${rec.location ?: "-"}"
        findViewById<android.widget.TextView>(R.id.tvSubLocation).text = "Sub Location: ${rec.subLocation ?: "-"}"
        findViewById<android.widget.TextView>(R.id.tvQualification).text = "Qualification: ${rec.qualification ?: "-"}"
        findViewById<android.widget.TextView>(R.id.tvSource).text = "Source: ${rec.source ?: "-"}"
        findViewById<android.widget.TextView>(R.id.tvNotes).text = "Notes: ${rec.notes ?: "-"}"
        findViewById<android.widget.TextView>(R.id.tvResidentialAddress).text = "Residential Address: ${rec.residentialAddress ?: "-"}"
    }

    private fun bindEmploymentTab(rec: SalRecord) {
        findViewById<TextView>(R.id.tvCompanyType).text = "Company Type: ${rec.companyType ?: "-"}"
        findViewById<TextView>(R.id.tvGrossSalary).text = "Gross Salary: ${rec.grossSalary ?: "-"}"
        findViewById<TextView>(R.id.tvGrossSalaryAmount).text = "Gross Salary Amount: ${rec.grossSalaryAmount ?: "-"}"
        findViewById<TextView>(R.id.tvNetSalary).text = "Net Salary: ${rec.netSalary ?: "-"}"
        findViewById<TextView>(R.id.tvNetSalaryAmount).text = "Net Salary Amount: ${rec.netSalaryAmount ?: "-"}"
        findViewById<TextView>(R.id.tvDesignation).text = "Designation: ${rec.designation ?: "-"}"
        findViewById<TextView>(R.id.tvOfficialEmail).text = "Official Email: ${rec.officialEmail ?: "-"}"
        findViewById<TextView>(R.id.tvPaymentType).text = "Payment Type: ${rec.paymentType ?: "-"}"
        findViewById<TextView>(R.id.tvPresentExperience).text = "Present Experience: ${rec.presentExperience ?: "-"}"
        findViewById<TextView>(R.id.tvTotalExperience).text = "Total Experience: ${rec.totalExperience ?: "-"}"
        findViewById<TextView>(R.id.tvBirthDate).text = "Birth Date: ${rec.birthDate ?: "-"}"
    }

    /**
     * removeAllViews means a reload after an update replaces the cards instead of appending a
     * second set; an empty list shows a single placeholder line.
     */
    private fun bindBankAccounts(list: List<BankAccountDetail>) {
        val container = findViewById<LinearLayout>(R.id.bankAccountContainer)
        container.removeAllViews()
        if (list.isEmpty()) {
            val empty = TextView(this).apply {
                text = "No bank account details found"
                setPadding(0, 8, 0, 8)
            }
            container.addView(empty)
            return
        }

        for (bank in list) {
            // One white card per account; setPadding and bottomMargin take raw pixels, so the
            // spacing does not scale with screen density.
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xFFFFFFFF.toInt())
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
            }

            // Local helper that appends one "label: value" line to the current card, with "-" for
            // a null value.
            fun addRow(label: String, value: String?) {
                card.addView(TextView(this).apply {
                    text = "$label: ${value ?: "-"}"
                    textSize = 14f
                    setPadding(0, 4, 0, 4)
                })
            }

            addRow("Bank Name", bank.bankName)
            addRow("Account Type", bank.accountType)
            addRow("Account Number", bank.accountNumber)
            addRow("Branch Name", bank.branchName)
            addRow("IFSC Code", bank.ifscCode)

            container.addView(card)
        }
    }

    /**
     * Builds cards the same way as bindBankAccounts, but with the loan fields of each
     * relation-bank entry.
     */
    private fun bindRelationBanks(list: List<RelationBankDetail>) {
        val container = findViewById<LinearLayout>(R.id.relationBankContainer)
        container.removeAllViews()
        if (list.isEmpty()) {
            val empty = TextView(this).apply {
                text = "No relationship with bank details found"
                setPadding(0, 8, 0, 8)
            }
            container.addView(empty)
            return
        }

        for (bank in list) {
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xFFFFFFFF.toInt())
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
            }

            fun addRow(label: String, value: String?) {
                card.addView(TextView(this).apply {
                    text = "$label: ${value ?: "-"}"
                    textSize = 14f
                    setPadding(0, 4, 0, 4)
                })
            }

            addRow("Bank Name", bank.bankName)
            addRow("Loan Type", bank.loanType)
            addRow("Loan Amount", bank.loanAmount)
            addRow("ROI", bank.roi)
            addRow("Tenure", bank.tenure)
            addRow("EMI", bank.emi)
            addRow("First EMI Date", bank.firstEmiDate)
            addRow("Last EMI Date", bank.lastEmiDate)
            addRow("Loan Account Number", bank.loanAccountNumber)

            container.addView(card)
        }
    }

    /**
     * A null duration means no call has been logged. Otherwise seconds are split into minutes and
     * seconds, so 125 becomes "2m 5s", and a null lastCallAt leaves the time blank.
     */
    private fun bindLastCall(durationSeconds: Int?, lastCallAt: String?) {
        val tvDur = findViewById<TextView>(R.id.tvLastCallDuration)
        val tvAt = findViewById<TextView>(R.id.tvLastCallAt)
        if (durationSeconds == null) {
            tvDur.text = "No calls logged yet"
            tvAt.text = ""
        } else {
            val m = durationSeconds / 60
            val s = durationSeconds % 60
            tvDur.text = "Duration: ${m}m ${s}s"
            tvAt.text = lastCallAt ?: ""
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" with Locale.US in the default time zone and returns epoch
     * milliseconds. It returns null for blank input or when parsing throws; a new formatter is
     * made on each call.
     */
    private fun parseTs(ts: String?): Long? {
        if (ts.isNullOrBlank()) return null
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            fmt.parse(ts)?.time
        } catch (e: Exception) { null }
    }

    private fun bindTimeline(logs: List<CallLogEntry>, hist: List<CallingHistoryEntry>) {
        val container = findViewById<LinearLayout>(R.id.callLogsContainer)
        container.removeAllViews()

        // Newest first. Missing or unparseable timestamps count as 0, so they sink to the end, and
        // because the sort is stable they keep their original order among themselves.
        val sorted = logs.sortedByDescending { parseTs(it.createdAt) ?: 0L }
        if (sorted.isEmpty()) {
            val empty = TextView(this)
            empty.text = "No calls logged yet"
            empty.setPadding(0, 8, 0, 8)
            container.addView(empty)
        } else {
            for ((_, log) in sorted.withIndex()) {
                val row = LinearLayout(this)
                row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL
                row.setPadding(14, 10, 14, 10)
                row.setBackgroundColor(0xFFFFFFFF.toInt())
                val rowLp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                rowLp.bottomMargin = 6
                row.layoutParams = rowLp

                val textCol = LinearLayout(this)
                textCol.orientation = LinearLayout.VERTICAL
                // Width 0 with weight 1 lets the text column take all remaining width, which keeps
                // the overflow dots at the right edge.
                textCol.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

                // A null duration is shown as "0m 0s", and a null direction as "call".
                val dur = log.durationSeconds ?: 0
                val m = dur / 60
                val s = dur % 60
                val tvDetails = TextView(this)
                val direction = log.direction ?: "call"
                tvDetails.text = "📞 $direction · ${m}m ${s}s"
                tvDetails.textSize = 14f
                tvDetails.setTextColor(0xFF132040.toInt())
                textCol.addView(tvDetails)

                val tvTime = TextView(this)
                tvTime.text = log.createdAt ?: ""
                tvTime.textSize = 12f
                tvTime.setTextColor(0xFF7A8FB5.toInt())
                textCol.addView(tvTime)

                val tvDots = TextView(this)
                tvDots.text = "⋮"
                tvDots.textSize = 20f
                tvDots.setTextColor(0xFF1B2A4E.toInt())
                tvDots.setPadding(24, 8, 8, 8)
                // Each row's menu opens the same dialog, which updates the record as a whole
                // rather than the log clicked.
                tvDots.setOnClickListener { showCallLogOverflowMenu(it) }

                row.addView(textCol)
                row.addView(tvDots)
                container.addView(row)
            }
        }
    }

    /**
     * The popup has one item with id 1; any other id returns false so the menu leaves it
     * unhandled.
     */
    private fun showCallLogOverflowMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, 1, 0, "Update Calling Status")
        popup.setOnMenuItemClickListener { item ->
            if (item.itemId == 1) {
                showUpdateStatusDialog()
                true
            } else false
        }
        popup.show()
    }

    private fun showUpdateStatusDialog() {
        // Converts dp to pixels; at density 2.0 the padding is 32 px and the spacing 24 px.
        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val spacing = (12 * density).toInt()

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        fun newSpinner() = Spinner(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = spacing }
        }

        // The type-loan and bank Spinners start with a placeholder entry; a null option name is
        // shown as "-".
        val spTypeLoan = newSpinner()
        val typeLoanItems = mutableListOf("Select Calling Type Loan")
        typeLoanItems.addAll(typeLoanOptions.map { it.calling_type_loan ?: "-" })
        spTypeLoan.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, typeLoanItems
        )

        val spBank = newSpinner()
        val bankItems = mutableListOf("Select Calling Bank")
        bankItems.addAll(bankOptions.map { it.calling_bank ?: "-" })
        spBank.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, bankItems
        )

        // The status Spinner has no placeholder, so its position is the index into statusOptions.
        val spStatus = newSpinner()
        spStatus.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, statusOptions.map { it.calling_status ?: "-" }
        )
        // Default to the lead's current status.
        val currentStatusIdx = statusOptions.indexOfFirst { it.calling_status == currentRecord?.callingStatus }
        // If the record's status is not among the options, the Spinner stays on position 0.
        if (currentStatusIdx >= 0) spStatus.setSelection(currentStatusIdx)

        val spSubStatus = newSpinner()
        spSubStatus.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, subStatusOptions.map { it.calling_status ?: "-" }
        )
        // Counts sub-status fetches; a reply for a status picked before the latest one is dropped.
        var subStatusRequest = 0

        // Picking a status reloads its sub-statuses.
        spStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // A Spinner reports its initial selection once it is laid out, so opening the dialog
            // already fetches sub-statuses for the default status. A non-numeric or missing id
            // returns early, before anything is cleared.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val statusId = statusOptions.getOrNull(position)?.id?.toIntOrNull() ?: return
                // Until this status's own list arrives, no sub-status of another status can be sent.
                subStatusOptions = emptyList()
                spSubStatus.adapter = ArrayAdapter(this@SalDetailActivity, android.R.layout.simple_spinner_dropdown_item, emptyList<String>())
                // Increments first and then captures the value. For example, picking A takes
                // request 1 and then picking B takes request 2; when A's reply arrives, 1 no
                // longer equals 2, so it is ignored.
                val request = ++subStatusRequest
                lifecycleScope.launch {
                    try {
                        val res = RetrofitClient.apiService.getCallingSubStatus("Bearer $token", statusId)
                        if (request != subStatusRequest) return@launch
                        subStatusOptions = res.callingSubStatusOptions ?: emptyList()
                        spSubStatus.adapter = ArrayAdapter(
                            this@SalDetailActivity,
                            android.R.layout.simple_spinner_dropdown_item,
                            subStatusOptions.map { it.calling_status }
                        )
                    } catch (e: Exception) {
                        // On failure the sub-status list stays empty, so Update will report that
                        // no sub-status is selected.
                        Toast.makeText(this@SalDetailActivity, "Failed to load sub-statuses: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Caption shown above each Spinner, with the same top spacing as the Spinners.
        fun label(text: String) = TextView(this).apply {
            this.text = text
            textSize = 13f
            setPadding(0, spacing, 0, 4)
        }

        layout.addView(label("Calling Type Loan"))
        layout.addView(spTypeLoan)
        layout.addView(label("Calling Bank"))
        layout.addView(spBank)
        layout.addView(label("Calling Status"))
        layout.addView(spStatus)
        layout.addView(label("Calling Sub Status"))
        layout.addView(spSubStatus)

        // The standard AlertDialog button closes the dialog even when the check below fails, so
        // the user has to reopen it from the menu.
        AlertDialog.Builder(this)
            .setTitle("Update Calling Status")
            .setView(layout)
            .setPositiveButton("Update") { _, _ ->
                // Index 0 of the type-loan and bank Spinners is the optional
                // "Select ..." placeholder; other positions map to list index - 1.
                val statusId = statusOptions.getOrNull(spStatus.selectedItemPosition)?.id?.toIntOrNull()
                // With an empty subStatusOptions list, getOrNull gives null, so a status without
                // any loaded sub-status cannot be submitted.
                val subStatusId = subStatusOptions.getOrNull(spSubStatus.selectedItemPosition)?.id?.toIntOrNull()
                if (statusId == null || subStatusId == null) {
                    Toast.makeText(this, "Please select both status and sub-status", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // Position 0 sends null as "no choice"; position 3 sends the id of
                // typeLoanOptions[2]. An id that is not numeric also becomes null.
                val typeLoanId = if (spTypeLoan.selectedItemPosition > 0)
                    typeLoanOptions.getOrNull(spTypeLoan.selectedItemPosition - 1)?.id?.toIntOrNull() else null
                val bankId = if (spBank.selectedItemPosition > 0)
                    bankOptions.getOrNull(spBank.selectedItemPosition - 1)?.id?.toIntOrNull() else null

                // The request carries recordId, typeLoanId, bankId, statusId and subStatusId in
                // that positional order.
                lifecycleScope.launch {
                    try {
                        val res = RetrofitClient.apiService.updateCallingStatus(
                            "Bearer $token",
                            UpdateCallingStatusRequest(
                                recordId,
                                typeLoanId,
                                bankId,
                                statusId,
                                subStatusId
                            )
                        )
                        if (res.success) {
                            Toast.makeText(this@SalDetailActivity, "Status updated", Toast.LENGTH_SHORT).show()
                            // Reloading refreshes the record, the timeline and all option lists,
                            // so the next dialog opens on the newly saved status.
                            loadDetail()
                        } else {
                            Toast.makeText(this@SalDetailActivity, res.message ?: "Update failed", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@SalDetailActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * A blank mobile number stops here with a toast. Without CALL_PHONE it requests the permission
     * and returns; the call is then placed from onRequestPermissionsResult.
     */
    private fun placeCall(record: SalRecord) {
        val number = record.mobile
        if (number.isNullOrBlank()) {
            Toast.makeText(this, "No phone number", Toast.LENGTH_SHORT).show()
            return
        }
        val hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE
            )
            return
        }
        // Stores a Contact made from the customer name (or "Unknown"), the number and the record
        // id in CallSession.pendingContact before the call is started.
        CallSession.pendingContact = (Contact(record.customer ?: "Unknown", number, record.id))
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
    }

    /**
     * Only one permission was requested, so grantResults[0] is the CALL_PHONE result. Denial, an
     * empty result or another request code leads to nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PERMISSION_CODE && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            currentRecord?.let { placeCall(it) }
        }
    }
}
