/*
 * Shows one record fetched by id across five tab panels, and lets the user phone its mobile number
 * or post a new calling status for it. onCreate reads the record id from the launching intent and
 * a token from the app's private shared preferences. loadDetail then fetches the record with that
 * bearer token and keeps the record and its option lists in fields. It hands each part of the
 * response to a bind method that fills fixed views or rebuilds a container of generated rows.
 * Call-log rows open a dialog whose spinners read those option lists, and a successful update runs
 * loadDetail again so every tab is rebuilt.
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
import com.lorvonix.employee.network.CallingStatusOption
import com.lorvonix.employee.network.CallingTypeLoanOption
import com.lorvonix.employee.network.RelationBankDetail
import com.lorvonix.employee.network.RetrofitClient
import com.lorvonix.employee.network.SepRecord
import com.lorvonix.employee.network.UpdateCallingStatusRequest
import kotlinx.coroutines.launch

/**
 * Every field below is filled only by a successful loadDetail. The dialog and the call handlers
 * read the fields, and the call handlers do nothing while currentRecord is still null.
 */
class SepDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * The launching intent must carry this key; a missing or non-positive value stops onCreate
         * before anything is fetched.
         */
        const val EXTRA_RECORD_ID = "record_id"
        /**
         * Passed to requestPermissions and matched in onRequestPermissionsResult, so the
         * call-permission answer can be told apart from any other request's.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2005
    }

    /**
     * Stays null until a detail load succeeds, so the call button and the permission callback skip
     * the call until then.
     */
    private var currentRecord: SepRecord? = null
    /**
     * Comes from the intent and is 0 when absent. It is sent with every detail fetch and every
     * status update.
     */
    private var recordId: Int = 0
    /**
     * Sent as "Bearer <token>" on each request; an empty value means no token is stored.
     */
    private var token: String = ""

    /**
     * Option lists from the last detail response, each empty when the response omits it. The
     * dialog maps spinner positions back into these lists, so a list must match the labels its
     * spinner currently shows.
     */
    private var statusOptions: List<CallingStatusOption> = emptyList()
    /**
     * Starts as the detail response's list, and the update dialog replaces it each time a status
     * is chosen.
     */
    private var subStatusOptions: List<CallingStatusOption> = emptyList()
    private var typeLoanOptions: List<CallingTypeLoanOption> = emptyList()
    private var bankOptions: List<CallingBankOption> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sep_detail)

        // getIntExtra returns the default 0 when the extra is missing, and the check below rejects
        // that value.
        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        val prefs = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
        token = prefs.getString("api_token", "") ?: ""

        // On this early return the tab buttons and the call button get no listeners and nothing is
        // fetched. The screen keeps only this message.
        if (recordId <= 0 || token.isEmpty()) {
            findViewById<TextView>(R.id.tvLoading).text = "Missing record or not logged in"
            return
        }

        setupTabs()
        loadDetail()

        // A click before the record has loaded is ignored because currentRecord is still null.
        findViewById<Button>(R.id.btnCallNow).setOnClickListener {
            currentRecord?.let { placeCall(it) }
        }
    }

    /**
     * Each button passes all five panels plus its own panel as the active one, so showTab needs no
     * other state to know what to hide.
     */
    private fun setupTabs() {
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

        btnProfile.setOnClickListener { showTab(tabProfile, tabEmployment, tabCalling, tabBankAccount, tabRelationBank, tabProfile) }
        btnEmployment.setOnClickListener { showTab(tabProfile, tabEmployment, tabCalling, tabBankAccount, tabRelationBank, tabEmployment) }
        btnCalling.setOnClickListener { showTab(tabProfile, tabEmployment, tabCalling, tabBankAccount, tabRelationBank, tabCalling) }
        btnBankAccount.setOnClickListener { showTab(tabProfile, tabEmployment, tabCalling, tabBankAccount, tabRelationBank, tabBankAccount) }
        btnRelationBank.setOnClickListener { showTab(tabProfile, tabEmployment, tabCalling, tabBankAccount, tabRelationBank, tabRelationBank) }
    }

    private fun showTab(
        tabProfile: LinearLayout,
        tabEmployment: LinearLayout,
        tabCalling: LinearLayout,
        tabBankAccount: LinearLayout,
        tabRelationBank: LinearLayout,
        active: LinearLayout
    ) {
        // The comparison matches the exact panel passed as active, so one of the five ends VISIBLE
        // and the rest GONE, which takes no layout space.
        tabProfile.visibility = if (active == tabProfile) View.VISIBLE else View.GONE
        tabEmployment.visibility = if (active == tabEmployment) View.VISIBLE else View.GONE
        tabCalling.visibility = if (active == tabCalling) View.VISIBLE else View.GONE
        tabBankAccount.visibility = if (active == tabBankAccount) View.VISIBLE else View.GONE
        tabRelationBank.visibility = if (active == tabRelationBank) View.VISIBLE else View.GONE
    }

    /**
     * Runs in lifecycleScope, so the request is cancelled when the activity is destroyed. A
     * successful status update calls this again, and that works because each bind method clears
     * its container before adding rows.
     */
    private fun loadDetail() {
        val tvLoading = findViewById<TextView>(R.id.tvLoading)
        val detailContainer = findViewById<LinearLayout>(R.id.detailContainer)
        lifecycleScope.launch {
            try {
                // The response carries the record plus option lists, call logs, bank lists and
                // last-call data; any list may be null and is then treated as empty.
                val response = RetrofitClient.apiService.getSepDetail("Bearer $token", recordId)
                val record = response.record
                // Both conditions must hold: a success flag with no record still falls to the
                // failure message.
                if (response.success && record != null) {
                    currentRecord = record
                    statusOptions = response.callingStatusOptions ?: emptyList()
                    subStatusOptions = response.callingSubStatusOptions ?: emptyList()
                    typeLoanOptions = response.callingTypeLoanOptions ?: emptyList()
                    bankOptions = response.callingBankOptions ?: emptyList()

                    bindProfileTab(record)
                    bindEmploymentTab(record)
                    bindLastCall(response.lastCallDurationSeconds, response.lastCallAt)
                    bindTimeline(response.callLogs ?: emptyList())
                    bindBankAccounts(response.bankAccounts ?: emptyList())
                    bindRelationBanks(response.relationBanks ?: emptyList())

                    findViewById<TextView>(R.id.tvCustomer).text = record.customer ?: "Unknown"
                    // The loading text is hidden and the detail shown only on success. On failure
                    // the text stays visible and carries the server message or a fallback.
                    tvLoading.visibility = View.GONE
                    detailContainer.visibility = View.VISIBLE
                } else {
                    tvLoading.text = response.message ?: "Failed to load record"
                }
            } catch (e: Exception) {
                // Network and parsing errors land here and leave the detail container hidden.
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }

    /**
     * Each field falls back to "-" when null, so every label always shows its caption.
     */
    private fun bindProfileTab(record: SepRecord) {
        findViewById<TextView>(R.id.tvMobile).text = "Mobile: ${record.mobile ?: "-"}"
        findViewById<TextView>(R.id.tvEmail).text = "Email: ${record.email ?: "-"}"
        findViewById<TextView>(R.id.tvAltMobile).text = "Alternative Mobile: ${record.alternativeMobile ?: "-"}"
        findViewById<TextView>(R.id.tvCompany).text = "Company: ${record.company ?: "-"}"
        findViewById<TextView>(R.id.tvPincode).text = "Pincode: ${record.pincode ?: "-"}"
        findViewById<TextView>(R.id.tvState).text = "State: ${record.state ?: "-"}"
        findViewById<TextView>(R.id.tvLocation).text = "Location: ${record.location ?: "-"}"
        findViewById<TextView>(R.id.tvSubLocation).text = "Sub Location: ${record.subLocation ?: "-"}"
        findViewById<TextView>(R.id.tvQualification).text = "Qualification: ${record.qualification ?: "-"}"
        findViewById<TextView>(R.id.tvSource).text = "Source: ${record.source ?: "-"}"
        findViewById<TextView>(R.id.tvNotes).text = "Notes: ${record.notes ?: "-"}"
        findViewById<TextView>(R.id.tvResidentialAddress).text = "Residential Address: ${record.residentialAddress ?: "-"}"
    }

    private fun bindEmploymentTab(record: SepRecord) {
        // Only the two codes below are recognised. Any other value, null included, shows "-" here
        // and the placeholder row in the container.
        val typeOfProfessional = when (record.typeProfessional) {
            "doctor-prof" -> "Doctor"
            "ca-prof" -> "CA"
            else -> "-"
        }
        findViewById<TextView>(R.id.tvTypeProfessional).text = "Type of Professional: $typeOfProfessional"

        val container = findViewById<LinearLayout>(R.id.employmentFieldsContainer)
        // Cleared first so a reload after a status update does not append a second set of rows.
        container.removeAllViews()

        when (record.typeProfessional) {
            "doctor-prof" -> {
                addEmploymentRow(container, "Office Address", record.doctorOfficeAddress)
                addEmploymentRow(container, "Branch Address", record.doctorBranchAddress)
                addEmploymentRow(container, "Qualification", record.doctorQualification)
                addEmploymentRow(container, "Year Of Pass", record.doctorYearOfPass)
                addEmploymentRow(container, "Specialisation", record.doctorSpecialisation)
                addEmploymentRow(container, "University", record.doctorUniversity)
            }
            "ca-prof" -> {
                addEmploymentRow(container, "Office Address", record.caOfficeAddress)
                addEmploymentRow(container, "Branch Address", record.caBranchAddress)
                addEmploymentRow(container, "Firm Name", record.firmName)
                addEmploymentRow(container, "Year Of Pass", record.caYearOfPass)
                addEmploymentRow(container, "CA Number", record.caNumber)
            }
            else -> {
                val tv = TextView(this)
                tv.text = "No employment details found."
                tv.textSize = 14f
                container.addView(tv)
            }
        }
    }

    /**
     * Adds one plain TextView per call, so the order of calls in bindEmploymentTab is the display
     * order. The padding is in raw pixels.
     */
    private fun addEmploymentRow(container: LinearLayout, label: String, value: String?) {
        val tv = TextView(this)
        tv.text = "$label: ${value ?: "-"}"
        tv.textSize = 14f
        tv.setPadding(0, 6, 0, 6)
        container.addView(tv)
    }

    /**
     * Each account becomes its own vertical card with a bottom margin. An empty list shows a
     * single placeholder row instead, and the early return keeps the loop from running.
     */
    private fun bindBankAccounts(bankAccounts: List<BankAccountDetail>) {
        val container = findViewById<LinearLayout>(R.id.bankAccountContainer)
        // Cleared first, as in every bind method, so repeated loads replace the cards rather than
        // add to them.
        container.removeAllViews()

        if (bankAccounts.isEmpty()) {
            val tv = TextView(this)
            tv.text = "No bank account details found"
            tv.setPadding(0, 8, 0, 8)
            container.addView(tv)
            return
        }

        bankAccounts.forEach { account ->
            val box = LinearLayout(this)
            box.orientation = LinearLayout.VERTICAL
            box.setBackgroundColor(0xFFFFFFFF.toInt())
            box.setPadding(28, 20, 28, 20)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // This margin, in pixels, separates one card from the next.
            lp.bottomMargin = 12
            box.layoutParams = lp

            addBankAccountRow(box, "Bank Name", account.bankName)
            addBankAccountRow(box, "Account Type", account.accountType)
            addBankAccountRow(box, "Account Number", account.accountNumber)
            addBankAccountRow(box, "Branch Name", account.branchName)
            addBankAccountRow(box, "IFSC Code", account.ifscCode)

            container.addView(box)
        }
    }

    /**
     * Uses the same row format as addRelationBankRow, and a null value shows as "-".
     */
    private fun addBankAccountRow(parent: LinearLayout, label: String, value: String?) {
        val tv = TextView(this)
        tv.text = "$label: ${value ?: "-"}"
        tv.textSize = 14f
        tv.setPadding(0, 4, 0, 4)
        parent.addView(tv)
    }

    /**
     * Follows the same steps as bindBankAccounts, with nine loan fields per card and its own
     * placeholder text.
     */
    private fun bindRelationBanks(relationBanks: List<RelationBankDetail>) {
        val container = findViewById<LinearLayout>(R.id.relationBankContainer)
        container.removeAllViews()

        if (relationBanks.isEmpty()) {
            val tv = TextView(this)
            tv.text = "No relationship with bank details found"
            tv.setPadding(0, 8, 0, 8)
            container.addView(tv)
            return
        }

        relationBanks.forEach { loan ->
            val box = LinearLayout(this)
            box.orientation = LinearLayout.VERTICAL
            box.setBackgroundColor(0xFFFFFFFF.toInt())
            box.setPadding(28, 20, 28, 20)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.bottomMargin = 12
            box.layoutParams = lp

            addRelationBankRow(box, "Bank Name", loan.bankName)
            addRelationBankRow(box, "Loan Type", loan.loanType)
            addRelationBankRow(box, "Loan Amount", loan.loanAmount)
            addRelationBankRow(box, "ROI", loan.roi)
            addRelationBankRow(box, "Tenure", loan.tenure)
            addRelationBankRow(box, "EMI", loan.emi)
            addRelationBankRow(box, "First EMI Date", loan.firstEmiDate)
            addRelationBankRow(box, "Last EMI Date", loan.lastEmiDate)
            addRelationBankRow(box, "Loan Account Number", loan.loanAccountNumber)

            container.addView(box)
        }
    }

    private fun addRelationBankRow(parent: LinearLayout, label: String, value: String?) {
        val tv = TextView(this)
        tv.text = "$label: ${value ?: "-"}"
        tv.textSize = 14f
        tv.setPadding(0, 4, 0, 4)
        parent.addView(tv)
    }

    /**
     * A null duration means no call is logged, and the time text is then cleared. Otherwise the
     * time string is shown exactly as received.
     */
    private fun bindLastCall(durationSeconds: Int?, lastCallAt: String?) {
        val tvLastCallDuration = findViewById<TextView>(R.id.tvLastCallDuration)
        val tvLastCallAt = findViewById<TextView>(R.id.tvLastCallAt)

        if (durationSeconds == null) {
            tvLastCallDuration.text = "No calls logged yet"
            tvLastCallAt.text = ""
        } else {
            // Integer division and remainder split the seconds; for example, 125 seconds gives 2
            // and 5 and shows "Duration: 2m 5s".
            val mins = durationSeconds / 60
            val secs = durationSeconds % 60
            tvLastCallDuration.text = "Duration: ${mins}m ${secs}s"
            tvLastCallAt.text = lastCallAt ?: ""
        }
    }

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" form in the device's default time zone and returns epoch
     * milliseconds. Blank or unparseable input yields null instead of throwing. Locale.US keeps
     * parsing independent of the device's language settings.
     */
    private fun parseTs(ts: String?): Long? {
        if (ts.isNullOrBlank()) return null
        return try {
            // A new formatter on each call means no SimpleDateFormat instance is shared, since
            // that class is not thread-safe.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            sdf.parse(ts)?.time
        } catch (_: Exception) {
            null
        }
    }

    private fun bindTimeline(logs: List<CallLogEntry>) {
        val container = findViewById<LinearLayout>(R.id.callLogsContainer)
        container.removeAllViews()

        // Sorts newest first. Entries whose createdAt is missing or unparseable count as 0, so
        // they fall after every entry with a later parsed time. The sort is stable, so such
        // entries keep their server order among themselves.
        val sorted = logs.sortedByDescending { parseTs(it.createdAt) ?: 0L }
        // The sorted copy has the same size as logs, so this is the empty-input case.
        if (sorted.isEmpty()) {
            val tv = TextView(this)
            tv.text = "No calls logged yet"
            tv.setPadding(0, 8, 0, 8)
            container.addView(tv)
            return
        }

        // Each row holds a weighted left block with the direction and duration line over the raw
        // timestamp, plus an overflow button at the right edge.
        sorted.forEach { log ->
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

            val leftBlock = LinearLayout(this)
            leftBlock.orientation = LinearLayout.VERTICAL
            // A width of 0 with weight 1 lets the left block take all the width the overflow
            // button leaves, which keeps the button at the edge for any text length.
            val leftLp = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
            leftBlock.layoutParams = leftLp

            // A null duration shows as "0m 0s" and a null direction shows as "call".
            val durSecs = log.durationSeconds ?: 0
            val mins = durSecs / 60
            val secs = durSecs % 60
            val tvLine = TextView(this)
            tvLine.text = "📞 ${log.direction ?: "call"} · ${mins}m ${secs}s"
            tvLine.textSize = 14f
            tvLine.setTextColor(0xFF132040.toInt())
            leftBlock.addView(tvLine)

            val tvAt = TextView(this)
            tvAt.text = log.createdAt ?: ""
            tvAt.textSize = 12f
            tvAt.setTextColor(0xFF7A8FB5.toInt())
            leftBlock.addView(tvAt)

            val overflowBtn = TextView(this)
            overflowBtn.text = "⋮"
            overflowBtn.textSize = 20f
            overflowBtn.setTextColor(0xFF1B2A4E.toInt())
            overflowBtn.setPadding(24, 8, 8, 8)
            // The listener receives only the anchor view and not this row's log entry, so every
            // row opens the same update for the whole record.
            overflowBtn.setOnClickListener { anchor ->
                showCallLogOverflowMenu(anchor)
            }

            row.addView(leftBlock)
            row.addView(overflowBtn)
            container.addView(row)
        }
    }

    /**
     * Adds one item with id 1. The listener checks that id and returns true to consume the click,
     * and returns false for anything else.
     */
    private fun showCallLogOverflowMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        menu.menu.add(0, 1, 0, "Update Calling Status")
        menu.setOnMenuItemClickListener { item ->
            if (item.itemId == 1) {
                showUpdateStatusDialog()
                true
            } else false
        }
        menu.show()
    }

    /**
     * Builds the dialog's views in code. Spinner positions are read back as indexes into the
     * option fields, with an offset of one for the two spinners that start with a placeholder.
     */
    private fun showUpdateStatusDialog() {
        val dp = resources.displayMetrics.density
        // Converts dp to pixels; at density 2.0, pad is 32 pixels and gap is 24.
        val pad = (16 * dp).toInt()
        val gap = (12 * dp).toInt()

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        // Every spinner fills the dialog's width and sits the given pixel margin below the view
        // above it.
        fun newSpinner(topMargin: Int): Spinner {
            val sp = Spinner(this)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = topMargin
            sp.layoutParams = lp
            return sp
        }

        // Adds a caption straight into the dialog layout, so calling it before each spinner is
        // added puts the caption above that spinner.
        fun addSectionLabel(text: String, topPadding: Int) {
            val tv = TextView(this)
            tv.text = text
            tv.textSize = 13f
            tv.setPadding(0, topPadding, 0, 4)
            layout.addView(tv)
        }

        // Calling Type Loan spinner
        val typeLoanSpinner = newSpinner(gap)
        // Position 0 is the placeholder, so option i sits at position i + 1. The Update handler
        // subtracts one when it reads the position back.
        val typeLoanLabels = mutableListOf("Select Calling Type Loan")
        typeLoanLabels += typeLoanOptions.map { it.calling_type_loan ?: "-" }
        typeLoanSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, typeLoanLabels)

        // Calling Bank spinner
        val bankSpinner = newSpinner(gap)
        val bankLabels = mutableListOf("Select Calling Bank")
        bankLabels += bankOptions.map { it.calling_bank ?: "-" }
        bankSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, bankLabels)

        // Calling Status spinner
        val statusSpinner = newSpinner(gap)
        // This spinner has no placeholder, so position i maps straight to statusOptions[i].
        val statusLabels = statusOptions.map { it.calling_status ?: "-" }
        statusSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, statusLabels)
        // Pre-select current status if available
        val currentStatusIndex = statusOptions.indexOfFirst { it.calling_status == currentRecord?.callingStatus }
        if (currentStatusIndex >= 0) statusSpinner.setSelection(currentStatusIndex)

        // Calling Sub Status spinner
        val subStatusSpinner = newSpinner(gap)
        // Until a status is picked, this shows the sub-status list from the detail response.
        var subLabels = subStatusOptions.map { it.calling_status ?: "-" }
        subStatusSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, subLabels)
        // Counts sub-status fetches; a reply for a status picked before the latest one is dropped.
        var subStatusRequest = 0

        // When parent status changes, fetch sub-statuses from API
        statusSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            // Runs on each status selection the spinner reports, and each run starts a new
            // sub-status fetch for that status.
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                val selectedStatus = statusOptions.getOrNull(position)
                // A position outside the list or an id that is not numeric returns here and leaves
                // the current sub-status list in place.
                val statusId = selectedStatus?.id?.toIntOrNull() ?: return
                // Until this status's own list arrives, no sub-status of another status can be sent.
                subStatusOptions = emptyList()
                subStatusSpinner.adapter = ArrayAdapter(this@SepDetailActivity, android.R.layout.simple_spinner_dropdown_item, emptyList<String>())
                // The increment here and the check after the fetch both run on the main thread
                // that lifecycleScope uses, so the counter is never updated concurrently.
                val request = ++subStatusRequest
                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.getCallingSubStatus("Bearer $token", statusId)
                        if (request != subStatusRequest) return@launch
                        // The field is replaced together with the adapter so that positions in
                        // subStatusSpinner keep lining up with subStatusOptions. The Update button
                        // reads the field, so it always sees the list of the status picked last.
                        subStatusOptions = response.callingSubStatusOptions ?: emptyList()
                        subLabels = subStatusOptions.map { it.calling_status ?: "-" }
                        subStatusSpinner.adapter = ArrayAdapter(this@SepDetailActivity, android.R.layout.simple_spinner_dropdown_item, subLabels)
                    } catch (e: Exception) {
                        Toast.makeText(this@SepDetailActivity, "Failed to load sub-statuses: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        // Views are added in this order, each caption above its spinner.
        addSectionLabel("Calling Type Loan", gap)
        layout.addView(typeLoanSpinner)
        addSectionLabel("Calling Bank", gap)
        layout.addView(bankSpinner)
        addSectionLabel("Calling Status", gap)
        layout.addView(statusSpinner)
        addSectionLabel("Calling Sub Status", gap)
        layout.addView(subStatusSpinner)

        // The option fields are read when Update is pressed, not when the dialog opens, so they
        // hold whatever the status listener last stored.
        AlertDialog.Builder(this)
            .setTitle("Update Calling Status")
            .setView(layout)
            .setPositiveButton("Update") { _, _ ->
                val statusId = statusOptions.getOrNull(statusSpinner.selectedItemPosition)
                    ?.id?.toIntOrNull()
                // This is null while the sub-status list is empty, for example before a fetch
                // returns or after one fails.
                val subStatusId = subStatusOptions.getOrNull(subStatusSpinner.selectedItemPosition)
                    ?.id?.toIntOrNull()
                // Status and sub-status are required, while loan type and bank are optional and
                // may be sent as null.
                if (statusId == null || subStatusId == null) {
                    Toast.makeText(this, "Please select both status and sub-status", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val typeLoanPos = typeLoanSpinner.selectedItemPosition
                // Example: position 2 reads typeLoanOptions[1]; position 0, the placeholder, sends
                // null.
                val typeLoanId = if (typeLoanPos > 0) typeLoanOptions.getOrNull(typeLoanPos - 1)?.id?.toIntOrNull() else null
                val bankPos = bankSpinner.selectedItemPosition
                val bankId = if (bankPos > 0) bankOptions.getOrNull(bankPos - 1)?.id?.toIntOrNull() else null

                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.updateCallingStatus(
                            "Bearer $token",
                            UpdateCallingStatusRequest(
                                recordId,
                                typeLoanId,
                                bankId,
                                statusId,
                                subStatusId
                            )
                        )
                        if (response.success) {
                            Toast.makeText(this@SepDetailActivity, "Status updated", Toast.LENGTH_SHORT).show()
                            // Reloads the whole screen, so the tabs, last-call data and timeline
                            // all show the server's state after the update.
                            loadDetail()
                        } else {
                            // A reply without success shows the server message, or a fallback when
                            // the message is null.
                            Toast.makeText(this@SepDetailActivity, response.message ?: "Update failed", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@SepDetailActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Needs a non-blank mobile number and the CALL_PHONE grant. Without the grant it only requests
     * the permission and returns, and onRequestPermissionsResult calls back here once it is
     * granted.
     */
    private fun placeCall(record: SepRecord) {
        val phone = record.mobile
        if (phone.isNullOrBlank()) {
            Toast.makeText(this, "No phone number", Toast.LENGTH_SHORT).show()
            return
        }
        val hasCallPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasCallPermission) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CALL_PHONE),
                REQUEST_CALL_PERMISSION_CODE
            )
            return
        }

        val name = record.customer ?: "Unknown"
        // The contact, with the customer name or "Unknown", the number and the record id, is
        // stored in CallSession.pendingContact before the call starts.
        CallSession.pendingContact = (Contact(name, phone, record.id))
        // ACTION_CALL places the call directly instead of opening the dialer to confirm, which is
        // why CALL_PHONE must be granted first. The number goes into the tel: URI unchanged.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone"))
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because only one permission was requested. A denial or
        // an empty result does nothing further.
        if (
            requestCode == REQUEST_CALL_PERMISSION_CODE &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // Retries with the stored record; if that is null, the call is dropped.
            currentRecord?.let { placeCall(it) }
        }
    }
}
