/*
 * Base for detail screens. A subclass supplies the current calling status and a reload, and fills
 * recordId, token and the four option lists. This class wires five tab buttons and rebuilds the
 * bank, relation-bank and call-timeline cards from lists. Its dialog builds spinners from the
 * option lists and refetches sub-statuses whenever the status changes. It posts the chosen ids
 * with the bearer token and, on success, calls loadDetail. That reload goes back through the same
 * binders, and each of them clears its container first.
 */
package com.lorvonix.employee

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lorvonix.employee.network.BankAccountDetail
import com.lorvonix.employee.network.CallLogEntry
import com.lorvonix.employee.network.CallingBankOption
import com.lorvonix.employee.network.CallingHistoryEntry
import com.lorvonix.employee.network.CallingStatusOption
import com.lorvonix.employee.network.CallingTypeLoanOption
import com.lorvonix.employee.network.RelationBankDetail
import com.lorvonix.employee.network.RetrofitClient
import com.lorvonix.employee.network.UpdateCallingStatusRequest
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The tabs, bank and call cards and calling status update of the EDU and SENP database details.
 * Each screen loads its own record and binds its profile and employment fields.
 */
abstract class DatabaseDetailActivity : AppCompatActivity() {

    /** The loaded record's calling status, which the update dialog chooses first. */
    protected abstract val currentCallingStatus: String?
    /** Loads the record again, as after a status update. */
    protected abstract fun loadDetail()

    /**
     * Never assigned in this class. It is sent as the record of the status update, so it must hold
     * the loaded record's id by the time the dialog is used.
     */
    protected var recordId: Int = 0
    /**
     * Sent as "Bearer $token" with the sub-status fetch and the status update.
     */
    protected var token: String = ""

    /**
     * Status spinner positions index this list directly, both for pre-selecting the current status
     * and for reading the id to send.
     */
    protected var statusOptions: List<CallingStatusOption> = emptyList()
    /**
     * Replaced while the dialog is open, each time a status is picked, so the Update button reads
     * whichever list arrived last.
     */
    protected var subStatusOptions: List<CallingStatusOption> = emptyList()
    /**
     * Type loan and bank spinners put a placeholder before these options, so spinner position p
     * maps to index p - 1.
     */
    protected var typeLoanOptions: List<CallingTypeLoanOption> = emptyList()
    protected var bankOptions: List<CallingBankOption> = emptyList()

    /**
     * Looks up the five tab views and five buttons once and captures them in the click listeners.
     * Nothing is hidden here, so until the first click each tab keeps the visibility it already
     * has.
     */
    protected fun setupTabs() {
        val tabProfile = findViewById<LinearLayout>(R.id.tabProfile)
        val tabEmployment = findViewById<LinearLayout>(R.id.tabEmployment)
        val tabCalling = findViewById<LinearLayout>(R.id.tabCalling)
        val tabBankAccount = findViewById<LinearLayout>(R.id.tabBankAccount)
        val tabRelationBank = findViewById<LinearLayout>(R.id.tabRelationBank)
        val btnProfile = findViewById<Button>(R.id.btnTabProfile)
        val btnEmployment = findViewById<Button>(R.id.btnTabEmployment)
        val btnCalling = findViewById<Button>(R.id.btnTabCalling)
        val btnBankAccount = findViewById<Button>(R.id.btnTabBankAccount)
        val btnRelationBank = findViewById<Button>(R.id.btnTabRelationBank)

        // Every listener passes all five tabs and names its own tab as the active one, which hides
        // the other four.
        btnProfile.setOnClickListener {
            showTab(tabProfile, tabEmployment, tabCalling, tabBankAccount, tabRelationBank, tabProfile)
        }
        btnEmployment.setOnClickListener {
            showTab(tabProfile, tabEmployment, tabCalling, tabBankAccount, tabRelationBank, tabEmployment)
        }
        btnCalling.setOnClickListener {
            showTab(tabProfile, tabEmployment, tabCalling, tabBankAccount, tabRelationBank, tabCalling)
        }
        btnBankAccount.setOnClickListener {
            showTab(tabProfile, tabEmployment, tabCalling, tabBankAccount, tabRelationBank, tabBankAccount)
        }
        btnRelationBank.setOnClickListener {
            showTab(tabProfile, tabEmployment, tabCalling, tabBankAccount, tabRelationBank, tabRelationBank)
        }
    }

    /**
     * Exactly one tab is visible afterwards. Views are matched by identity, so `active` must be
     * one of the five views passed in.
     */
    private fun showTab(
        tabProfile: View,
        tabEmployment: View,
        tabCalling: View,
        tabBankAccount: View,
        tabRelationBank: View,
        active: View,
    ) {
        tabProfile.visibility = if (active === tabProfile) View.VISIBLE else View.GONE
        tabEmployment.visibility = if (active === tabEmployment) View.VISIBLE else View.GONE
        tabCalling.visibility = if (active === tabCalling) View.VISIBLE else View.GONE
        tabBankAccount.visibility = if (active === tabBankAccount) View.VISIBLE else View.GONE
        tabRelationBank.visibility = if (active === tabRelationBank) View.VISIBLE else View.GONE
    }


    /**
     * Builds one white card per account with five labelled rows. An empty list gets a single
     * message instead, so the section never renders blank.
     */
    protected fun bindBankAccounts(accounts: List<BankAccountDetail>) {
        val container = findViewById<LinearLayout>(R.id.bankAccountContainer)
        // Cleared first because loadDetail can run again after a status update.
        container.removeAllViews()
        if (accounts.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No bank account details found"
                setPadding(0, 8, 0, 8)
            })
            return
        }

        accounts.forEach { account ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // 0xFFFFFFFF is opaque white in ARGB. toInt() is needed because the literal is a
                // Long larger than Int.MAX_VALUE.
                setBackgroundColor(0xFFFFFFFF.toInt())
                // These padding and margin values are raw pixels, not dp. The dialog below scales
                // its spacing by density, but these cards do not.
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
            }
            row.addRow("Bank Name", account.bankName)
            row.addRow("Account Type", account.accountType)
            row.addRow("Account Number", account.accountNumber)
            row.addRow("Branch Name", account.branchName)
            row.addRow("IFSC Code", account.ifscCode)
            container.addView(row)
        }
    }

    /**
     * Same card layout as the bank accounts, with nine rows per relationship. Loan amounts, ROI
     * and EMI dates are shown exactly as the strings arrive.
     */
    protected fun bindRelationBanks(banks: List<RelationBankDetail>) {
        val container = findViewById<LinearLayout>(R.id.relationBankContainer)
        // Cleared first because loadDetail can run again after a status update.
        container.removeAllViews()
        if (banks.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No relationship with bank details found"
                setPadding(0, 8, 0, 8)
            })
            return
        }

        banks.forEach { bank ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xFFFFFFFF.toInt())
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
            }
            row.addRow("Bank Name", bank.bankName)
            row.addRow("Loan Type", bank.loanType)
            row.addRow("Loan Amount", bank.loanAmount)
            row.addRow("ROI", bank.roi)
            row.addRow("Tenure", bank.tenure)
            row.addRow("EMI", bank.emi)
            row.addRow("First EMI Date", bank.firstEmiDate)
            row.addRow("Last EMI Date", bank.lastEmiDate)
            row.addRow("Loan Account Number", bank.loanAccountNumber)
            container.addView(row)
        }
    }

    /**
     * A null value is shown as "-" so every label keeps a line.
     */
    private fun LinearLayout.addRow(label: String, value: String?) {
        // Inside this extension, `this` is the LinearLayout, so the activity is named explicitly
        // as the view's context.
        addView(TextView(this@DatabaseDetailActivity).apply {
            text = "$label: ${value ?: "-"}"
            textSize = 14f
            setPadding(0, 4, 0, 4)
        })
    }

    /**
     * Whether a call exists is decided by the duration alone. A null duration clears the time line
     * even if lastCallAt is present.
     */
    protected fun bindLastCall(durationSeconds: Int?, lastCallAt: String?) {
        val tvDuration = findViewById<TextView>(R.id.tvLastCallDuration)
        val tvAt = findViewById<TextView>(R.id.tvLastCallAt)
        if (durationSeconds == null) {
            tvDuration.text = "No calls logged yet"
            tvAt.text = ""
        } else {
            // Whole minutes and remaining seconds; for example, 125 becomes "2m 5s". A null
            // duration means no call has been logged.
            val m = durationSeconds / 60
            val s = durationSeconds % 60
            tvDuration.text = "Duration: ${m}m ${s}s"
            // A missing time leaves its line empty while the duration is still shown.
            tvAt.text = lastCallAt ?: ""
        }
    }

    // Parse "yyyy-MM-dd HH:mm:ss" → millis, null if blank or unparseable
    private fun parseTs(ts: String?): Long? {
        // Null or blank input returns early without building a formatter.
        if (ts.isNullOrBlank()) return null
        return try {
            // A new formatter per call avoids sharing a SimpleDateFormat instance. Locale.US keeps
            // digit and field parsing independent of the device locale. The device time zone is
            // used, which only matters for ordering.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(ts)?.time
        } catch (_: Exception) {
            // A parse failure gives null, which bindTimeline then sorts as 0. SimpleDateFormat is
            // lenient by default, so an out-of-range field rolls over instead of failing, and text
            // after the seconds is ignored.
            null
        }
    }

    /**
     * Sorts the logs newest first and adds one row per log. Each row has the direction and
     * duration, the raw timestamp, and a ⋮ button that opens the status menu.
     */
    protected fun bindTimeline(logs: List<CallLogEntry>, history: List<CallingHistoryEntry>) {
        val container = findViewById<LinearLayout>(R.id.callLogsContainer)
        // Cleared first because loadDetail can run again after a status update.
        container.removeAllViews()

        // Newest first; entries without a parseable time sort last
        val sortedLogs = logs.sortedByDescending { parseTs(it.createdAt) ?: 0L }

        // Sorting keeps the size, so this is empty exactly when logs is empty.
        if (sortedLogs.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No calls logged yet"
                setPadding(0, 8, 0, 8)
            })
            return
        }

        // sortedByDescending is stable, so logs with the same key, including all unparseable ones
        // at key 0, keep their incoming order.
        sortedLogs.forEach { log ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(14, 10, 14, 10)
                setBackgroundColor(0xFFFFFFFF.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 6 }
            }

            val left = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text column take all remaining space, which
                // pushes the ⋮ button to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }

            // A missing duration shows as "0m 0s" rather than hiding the row.
            val sec = log.durationSeconds ?: 0
            val m = sec / 60
            // For example, 125 seconds shows as "2m 5s" and a missing duration shows as "0m 0s".
            val s = sec % 60
            left.addView(TextView(this).apply {
                // A null direction is shown as "call".
                text = "📞 ${log.direction ?: "call"} · ${m}m ${s}s"
                textSize = 14f
                setTextColor(0xFF132040.toInt())
            })
            left.addView(TextView(this).apply {
                text = log.createdAt ?: ""
                textSize = 12f
                setTextColor(0xFF7A8FB5.toInt())
            })

            val overflow = TextView(this).apply {
                text = "⋮"
                textSize = 20f
                setTextColor(0xFF1B2A4E.toInt())
                setPadding(24, 8, 8, 8)
                // Every row opens the same menu. Which row was tapped makes no difference to the
                // dialog it leads to.
                setOnClickListener { view -> showCallLogOverflowMenu(view) }
            }

            row.addView(left)
            row.addView(overflow)
            container.addView(row)
        }
    }

    private fun showCallLogOverflowMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        // Arguments are group 0, item id 1, order 0 and the title. The click listener below
        // matches on that item id.
        popup.menu.add(0, 1, 0, "Update Calling Status")
        // Item id 1 is the only entry. The dialog updates the whole record (recordId), not the
        // particular log row whose menu was opened.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Returning true marks the click as handled.
                1 -> { showUpdateStatusDialog(); true }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Builds the dialog entirely in code from the current option lists: type loan, bank, status
     * and sub-status spinners, each with a label. Nothing is sent until Update is pressed, and
     * only when both a status and a sub-status resolve to numeric ids.
     */
    private fun showUpdateStatusDialog() {
        val density = resources.displayMetrics.density
        // Converts dp to pixels; at density 2.0, 16dp gives 32px and 12dp gives 24px.
        val pad = (16 * density).toInt()
        val gap = (12 * density).toInt()

        val dialogLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        // A local helper that adds a label, with the top gap, to the dialog. The spinners are
        // created first and added later in label order.
        fun sectionLabel(text: String) {
            dialogLayout.addView(TextView(this).apply {
                this.text = text
                textSize = 13f
                setPadding(0, gap, 0, 4)
            })
        }

        // Calling Type Loan (optional — "Select" acts as none)
        val typeLoanSpinner = Spinner(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = gap }
        }
        val typeLoanItems = mutableListOf("Select Calling Type Loan")
        // The placeholder is prepended here, which is why the positive button subtracts one from
        // the selected position. Status and sub-status spinners have no placeholder and map
        // positions directly.
        typeLoanItems.addAll(typeLoanOptions.map { it.calling_type_loan ?: "-" })
        typeLoanSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            typeLoanItems
        )

        // Calling Bank (optional — "Select" acts as none)
        val bankSpinner = Spinner(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = gap }
        }
        // Same placeholder scheme as type loan: position 1 is bankOptions[0].
        val bankItems = mutableListOf("Select Calling Bank")
        bankItems.addAll(bankOptions.map { it.calling_bank ?: "-" })
        bankSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            bankItems
        )

        val statusSpinner = Spinner(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = gap }
        }
        // Null names show as "-", so there is one entry per option and positions stay aligned with
        // statusOptions.
        statusSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            statusOptions.map { it.calling_status ?: "-" }
        )

        // Pre-select the record's current calling status
        val idx = statusOptions.indexOfFirst { it.calling_status == currentCallingStatus }
        // indexOfFirst gives -1 when there is no match or no record is loaded yet. The spinner
        // then keeps position 0.
        if (idx >= 0) statusSpinner.setSelection(idx)

        // Starts with the sub-status list from the detail response. The status listener replaces
        // it as soon as the spinner reports its first selection.
        val subStatusSpinner = Spinner(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = gap }
        }
        subStatusSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            subStatusOptions.map { it.calling_status ?: "-" }
        )
        // Counts sub-status fetches; a reply for a status picked before the latest one is dropped.
        var subStatusRequest = 0

        // Spinner also reports the first selection when it is laid out, so this runs once when the
        // dialog opens. The sub-status list from the detail response is then replaced by the one
        // for the pre-selected status.
        statusSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Ids arrive as strings. A non-numeric id or an out-of-range position skips the
                // fetch and leaves the current sub-statuses.
                val selectedStatusId = statusOptions.getOrNull(position)?.id?.toIntOrNull() ?: return
                // Until this status's own list arrives, no sub-status of another status can be sent.
                subStatusOptions = emptyList()
                subStatusSpinner.adapter = ArrayAdapter(this@DatabaseDetailActivity, android.R.layout.simple_spinner_dropdown_item, emptyList<String>())
                // Each fetch takes the next number. If status A starts request 1 and status B then
                // starts request 2, A's later reply sees 1 != 2 and is dropped.
                val request = ++subStatusRequest
                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.getCallingSubStatus("Bearer $token", selectedStatusId)
                        if (request != subStatusRequest) return@launch
                        // The list and the adapter are replaced together so that spinner positions
                        // keep indexing the same options the Update button reads from
                        // subStatusOptions. If the fetch fails, both stay empty.
                        subStatusOptions = response.callingSubStatusOptions ?: emptyList()
                        subStatusSpinner.adapter = ArrayAdapter(
                            this@DatabaseDetailActivity,
                            android.R.layout.simple_spinner_dropdown_item,
                            subStatusOptions.map { it.calling_status ?: "-" }
                        )
                    } catch (e: Exception) {
                        // A failed fetch shows a toast even when a newer status has been picked,
                        // because the staleness check runs only after a successful reply.
                        Toast.makeText(this@DatabaseDetailActivity, "Failed to load sub-statuses: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // No action is needed, because the sub-status list is changed only when a status is
            // actually selected.
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The add order here fixes the layout from top to bottom: type loan, bank, status,
        // sub-status.
        sectionLabel("Calling Type Loan")
        dialogLayout.addView(typeLoanSpinner)
        sectionLabel("Calling Bank")
        dialogLayout.addView(bankSpinner)
        sectionLabel("Calling Status")
        dialogLayout.addView(statusSpinner)
        sectionLabel("Calling Sub Status")
        dialogLayout.addView(subStatusSpinner)

        // AlertDialog closes itself after the positive button handler runs. On the validation
        // toast below, the dialog is already gone and must be opened again from the menu.
        AlertDialog.Builder(this)
            .setTitle("Update Calling Status")
            .setView(dialogLayout)
            .setPositiveButton("Update") { _, _ ->
                val statusId = statusSpinner.selectedItemPosition.let { idx -> statusOptions.getOrNull(idx) }?.id?.toIntOrNull()
                val subStatusId = subStatusSpinner.selectedItemPosition.let { idx -> subStatusOptions.getOrNull(idx) }?.id?.toIntOrNull()
                // Type loan and bank are optional and are checked only after this required pair.
                if (statusId == null || subStatusId == null) {
                    Toast.makeText(this@DatabaseDetailActivity, "Please select both status and sub-status", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                // Position 0 is the "Select" placeholder, so the option index is shifted by one;
                // for example, position 3 maps to typeLoanOptions[2]. Position 0 sends null.
                val typeLoanId = typeLoanSpinner.selectedItemPosition.let { idx ->
                    if (idx > 0) typeLoanOptions.getOrNull(idx - 1)?.id?.toIntOrNull() else null
                }

                // Position 0 sends no bank. A bank without a numeric id also sends null rather
                // than blocking the update.
                val bankId = bankSpinner.selectedItemPosition.let { idx ->
                    if (idx > 0) bankOptions.getOrNull(idx - 1)?.id?.toIntOrNull() else null
                }

                // The update and any reload run on lifecycleScope. A dismissed dialog does not
                // cancel them, but destroying the activity does.
                lifecycleScope.launch {
                    try {
                        // The request is built positionally as record, type loan, bank, status and
                        // sub-status, so the argument order must match its constructor.
                        val response = RetrofitClient.apiService.updateCallingStatus(
                            "Bearer $token",
                            UpdateCallingStatusRequest(
                                recordId,
                                typeLoanId,
                                bankId,
                                statusId,
                                subStatusId,
                            )
                        )
                        if (response.success) {
                            Toast.makeText(this@DatabaseDetailActivity, "Status updated", Toast.LENGTH_SHORT).show()
                            // Reloads the record so the timeline and option lists reflect the
                            // update. Each bind step clears its container first, so repeated loads
                            // do not duplicate rows.
                            loadDetail()
                        } else {
                            // Uses a fixed text when the server gives no reason.
                            Toast.makeText(this@DatabaseDetailActivity, response.message ?: "Update failed", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // The dialog is already closed by now, so a network failure is reported
                        // only by this toast.
                        Toast.makeText(this@DatabaseDetailActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

}
