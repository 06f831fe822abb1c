/*
 * Shows one NRI database record fetched by id across five panels switched by visibility, and lets
 * the user call the customer or update the record's calling status. loadDetail fetches the record
 * with the dialog's option lists, the call log and the bank details, and each bind method rebuilds
 * its views from that reply, so the reload after an update redraws everything. The update dialog
 * reads those option lists, fetches sub-statuses for the chosen status and posts the choice for
 * recordId. A call needs a mobile number and CALL_PHONE, and records the contact before dialing.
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
import com.lorvonix.employee.network.NriRecord
import com.lorvonix.employee.network.RelationBankDetail
import com.lorvonix.employee.network.RetrofitClient
import com.lorvonix.employee.network.UpdateCallingStatusRequest
import kotlinx.coroutines.launch

/** One NRI database record in tabs, with Call Now and the calling status update. */
class NriDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key for the record id; an absent or non-positive id stops the screen before
         * any request.
         */
        const val EXTRA_RECORD_ID = "record_id"
        /**
         * Compared in onRequestPermissionsResult so only this screen's own request resumes a call.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2008
    }

    /**
     * Set only by a successful detail reply; until then Call Now and the permission callback do
     * nothing.
     */
    private var currentRecord: NriRecord? = null
    private var recordId: Int = 0
    private var token: String = ""

    /**
     * Option lists from the last detail reply, read by the update dialog; subStatusOptions is also
     * replaced inside the dialog whenever a status is picked.
     */
    private var statusOptions: List<CallingStatusOption> = emptyList()
    private var subStatusOptions: List<CallingStatusOption> = emptyList()
    private var typeLoanOptions: List<CallingTypeLoanOption> = emptyList()
    private var bankOptions: List<CallingBankOption> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nri_detail)

        // The fallback 0 for a missing extra is rejected by the check below.
        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        val prefs = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
        token = prefs.getString("api_token", "") ?: ""

        // Without an id or a token the screen shows a message and returns, leaving tabs, loading
        // and Call Now unset.
        if (recordId <= 0 || token.isEmpty()) {
            findViewById<TextView>(R.id.tvLoading).text = "Missing record or not logged in"
            return
        }

        setupTabs()
        loadDetail()

        // The handler reads currentRecord at tap time, so a tap before the reply arrives is
        // ignored.
        findViewById<Button>(R.id.btnCallNow).setOnClickListener {
            currentRecord?.let { placeCall(it) }
        }
    }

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

        // Each button passes all five panels and then its own; showTab compares with the last
        // argument, so adding a tab means extending every call.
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
        // Exactly one panel ends visible as long as active is one of the five.
        tabProfile.visibility = if (active == tabProfile) View.VISIBLE else View.GONE
        tabEmployment.visibility = if (active == tabEmployment) View.VISIBLE else View.GONE
        tabCalling.visibility = if (active == tabCalling) View.VISIBLE else View.GONE
        tabBankAccount.visibility = if (active == tabBankAccount) View.VISIBLE else View.GONE
        tabRelationBank.visibility = if (active == tabRelationBank) View.VISIBLE else View.GONE
    }

    /**
     * Runs on the main thread through lifecycleScope, so the bind methods touch views directly,
     * and is cancelled with the activity; it is also called again after a successful status
     * update.
     */
    private fun loadDetail() {
        val tvLoading = findViewById<TextView>(R.id.tvLoading)
        val detailContainer = findViewById<LinearLayout>(R.id.detailContainer)
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getNriDetail("Bearer $token", recordId)
                val record = response.record
                // Both the success flag and a record are required; otherwise the server message or
                // a default replaces the loading text.
                if (response.success && record != null) {
                    currentRecord = record
                    // Null lists become empty, so the dialog and bind methods never see null.
                    statusOptions = response.callingStatusOptions ?: emptyList()
                    subStatusOptions = response.callingSubStatusOptions ?: emptyList()
                    typeLoanOptions = response.callingTypeLoanOptions ?: emptyList()
                    bankOptions = response.callingBankOptions ?: emptyList()

                    // All tabs are filled before the container is shown; on a reload the same
                    // calls rebuild the dynamic lists from scratch.
                    bindProfileTab(record)
                    bindEmploymentTab(record)
                    bindLastCall(response.lastCallDurationSeconds, response.lastCallAt)
                    bindTimeline(response.callLogs ?: emptyList())
                    bindBankAccounts(response.bankAccounts ?: emptyList())
                    bindRelationBanks(response.relationBanks ?: emptyList())

                    findViewById<TextView>(R.id.tvCustomer).text = record.customer ?: "Unknown"
                    tvLoading.visibility = View.GONE
                    detailContainer.visibility = View.VISIBLE
                } else {
                    // The detail container's visibility is not changed on failure.
                    tvLoading.text = response.message ?: "Failed to load record"
                }
            } catch (e: Exception) {
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }

    private fun bindProfileTab(record: NriRecord) {
        // Every missing field shows as a dash after its label, here and in the employment tab.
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

    private fun bindEmploymentTab(record: NriRecord) {
        findViewById<TextView>(R.id.tvNriCountry).text = "Country: ${record.nriCountry ?: "-"}"
        findViewById<TextView>(R.id.tvNriGrossSalary).text = "Gross Salary: ${record.nriGrossSalary ?: "-"}"
        findViewById<TextView>(R.id.tvNriNetSalary).text = "Net Salary: ${record.nriNetSalary ?: "-"}"
    }

    private fun bindBankAccounts(bankAccounts: List<BankAccountDetail>) {
        val container = findViewById<LinearLayout>(R.id.bankAccountContainer)
        // Cleared first because loadDetail runs again after a status update; without it the
        // account boxes would be duplicated.
        container.removeAllViews()

        // No accounts gives one placeholder line instead of any boxes.
        if (bankAccounts.isEmpty()) {
            val tv = TextView(this)
            tv.text = "No bank account details found"
            tv.setPadding(0, 8, 0, 8)
            container.addView(tv)
            return
        }

        // One box per account, one labelled row per field.
        bankAccounts.forEach { account ->
            val box = detailBox()
            addDetailRow(box, "Bank Name", account.bankName)
            addDetailRow(box, "Account Type", account.accountType)
            addDetailRow(box, "Account Number", account.accountNumber)
            addDetailRow(box, "Branch Name", account.branchName)
            addDetailRow(box, "IFSC Code", account.ifscCode)
            container.addView(box)
        }
    }

    private fun bindRelationBanks(relationBanks: List<RelationBankDetail>) {
        val container = findViewById<LinearLayout>(R.id.relationBankContainer)
        // Cleared for the same reload reason as the bank account list.
        container.removeAllViews()

        if (relationBanks.isEmpty()) {
            val tv = TextView(this)
            tv.text = "No relationship with bank details found"
            tv.setPadding(0, 8, 0, 8)
            container.addView(tv)
            return
        }

        // One box per loan in reply order, with its nine fields as labelled rows.
        relationBanks.forEach { loan ->
            val box = detailBox()
            addDetailRow(box, "Bank Name", loan.bankName)
            addDetailRow(box, "Loan Type", loan.loanType)
            addDetailRow(box, "Loan Amount", loan.loanAmount)
            addDetailRow(box, "ROI", loan.roi)
            addDetailRow(box, "Tenure", loan.tenure)
            addDetailRow(box, "EMI", loan.emi)
            addDetailRow(box, "First EMI Date", loan.firstEmiDate)
            addDetailRow(box, "Last EMI Date", loan.lastEmiDate)
            addDetailRow(box, "Loan Account Number", loan.loanAccountNumber)
            container.addView(box)
        }
    }

    /**
     * A full-width vertical white box with a 12-pixel gap below; callers fill it with addDetailRow
     * and then add it to their container.
     */
    private fun detailBox(): LinearLayout {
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
        return box
    }

    private fun addDetailRow(parent: LinearLayout, label: String, value: String?) {
        val tv = TextView(this)
        // A null value shows as a dash, like the profile tab.
        tv.text = "$label: ${value ?: "-"}"
        tv.textSize = 14f
        tv.setPadding(0, 4, 0, 4)
        parent.addView(tv)
    }

    private fun bindLastCall(durationSeconds: Int?, lastCallAt: String?) {
        val tvLastCallDuration = findViewById<TextView>(R.id.tvLastCallDuration)
        val tvLastCallAt = findViewById<TextView>(R.id.tvLastCallAt)

        // A null duration means no call on record and clears the time line; a zero duration still
        // shows as 0m 0s.
        if (durationSeconds == null) {
            tvLastCallDuration.text = "No calls logged yet"
            tvLastCallAt.text = ""
        } else {
            // Whole minutes and leftover seconds: 125 seconds reads 2m 5s.
            val mins = durationSeconds / 60
            val secs = durationSeconds % 60
            tvLastCallDuration.text = "Duration: ${mins}m ${secs}s"
            tvLastCallAt.text = lastCallAt ?: ""
        }
    }

    /** Parses "yyyy-MM-dd HH:mm:ss"; a blank string or a parse failure yields null. */
    private fun parseTs(ts: String?): Long? {
        if (ts.isNullOrBlank()) return null
        return try {
            // Locale.US keeps pattern parsing independent of the device language; the text is read
            // in the device's default time zone.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            // Yields epoch milliseconds; text that does not fit the pattern throws, and the catch
            // turns that into null.
            sdf.parse(ts)?.time
        } catch (_: Exception) {
            null
        }
    }

    private fun bindTimeline(logs: List<CallLogEntry>) {
        val container = findViewById<LinearLayout>(R.id.callLogsContainer)
        container.removeAllViews()

        // Newest first; entries without a parseable time sort last.
        val sorted = logs.sortedByDescending { parseTs(it.createdAt) ?: 0L }
        // An empty log shows the same text bindLastCall uses when no call exists.
        if (sorted.isEmpty()) {
            val tv = TextView(this)
            tv.text = "No calls logged yet"
            tv.setPadding(0, 8, 0, 8)
            container.addView(tv)
            return
        }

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
            // Zero width with weight 1 lets the text block take all space the menu button leaves.
            leftBlock.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

            // A missing duration shows as 0m 0s and a missing direction as the word call.
            val durSecs = log.durationSeconds ?: 0
            val tvLine = TextView(this)
            // For 75 seconds the line ends in 1m 15s.
            tvLine.text = "📞 ${log.direction ?: "call"} · ${durSecs / 60}m ${durSecs % 60}s"
            tvLine.textSize = 14f
            tvLine.setTextColor(0xFF132040.toInt())
            leftBlock.addView(tvLine)

            val tvAt = TextView(this)
            tvAt.text = log.createdAt ?: ""
            tvAt.textSize = 12f
            tvAt.setTextColor(0xFF7A8FB5.toInt())
            leftBlock.addView(tvAt)

            // A plain text view with a vertical ellipsis acts as the row's menu button; the extra
            // left padding widens its tap area.
            val overflowBtn = TextView(this)
            overflowBtn.text = "⋮"
            overflowBtn.textSize = 20f
            overflowBtn.setTextColor(0xFF1B2A4E.toInt())
            overflowBtn.setPadding(24, 8, 8, 8)
            // Every row opens the same dialog; the update is sent for recordId.
            overflowBtn.setOnClickListener { anchor -> showCallLogOverflowMenu(anchor) }

            row.addView(leftBlock)
            row.addView(overflowBtn)
            container.addView(row)
        }
    }

    private fun showCallLogOverflowMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        // One item with id 1; the listener returns false for any other id, leaving it to the
        // menu's default handling.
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
     * Built anew on every opening from the option lists of the last detail reply, so a reload
     * after an update also refreshes the choices.
     */
    private fun showUpdateStatusDialog() {
        val dp = resources.displayMetrics.density
        // dp to pixels: at density 3.0, 16 dp is 48 pixels.
        val pad = (16 * dp).toInt()
        val gap = (12 * dp).toInt()

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        // Full width, with topMargin separating it from the label above.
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

        fun addSectionLabel(text: String, topPadding: Int) {
            val tv = TextView(this)
            tv.text = text
            tv.textSize = 13f
            tv.setPadding(0, topPadding, 0, 4)
            layout.addView(tv)
        }

        // Type loan and bank lead with a "Select" row (sent as null); status and sub-status have
        // none, so their positions index the option lists directly.
        val typeLoanSpinner = newSpinner(gap)
        val typeLoanLabels = mutableListOf("Select Calling Type Loan")
        // A missing name shows as a dash; labels follow typeLoanOptions order, shifted one
        // position down.
        typeLoanLabels += typeLoanOptions.map { it.calling_type_loan ?: "-" }
        typeLoanSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, typeLoanLabels)

        val bankSpinner = newSpinner(gap)
        val bankLabels = mutableListOf("Select Calling Bank")
        bankLabels += bankOptions.map { it.calling_bank ?: "-" }
        bankSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, bankLabels)

        val statusSpinner = newSpinner(gap)
        statusSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            statusOptions.map { it.calling_status ?: "-" })
        // Preselects by matching the record's status text; with no match the spinner stays on its
        // first option.
        val currentStatusIndex = statusOptions.indexOfFirst { it.calling_status == currentRecord?.callingStatus }
        if (currentStatusIndex >= 0) statusSpinner.setSelection(currentStatusIndex)

        val subStatusSpinner = newSpinner(gap)
        subStatusSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            subStatusOptions.map { it.calling_status ?: "-" })
        // Counts sub-status fetches; a reply for a status picked before the latest one is dropped.
        var subStatusRequest = 0

        // Also runs for the initial selection, replacing the sub-statuses with the preselected
        // status's own.
        statusSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A status whose id is missing or not an integer stops here, before the sub-status
                // list is cleared, so the old list remains.
                val statusId = statusOptions.getOrNull(position)?.id?.toIntOrNull() ?: return
                // Until this status's own list arrives, no sub-status of another status can be sent.
                subStatusOptions = emptyList()
                subStatusSpinner.adapter = ArrayAdapter(this@NriDetailActivity, android.R.layout.simple_spinner_dropdown_item, emptyList<String>())
                // Example: picking status A then B makes requests 1 and 2; when A's reply arrives
                // last, 1 differs from 2 and it is discarded.
                val request = ++subStatusRequest
                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.getCallingSubStatus("Bearer $token", statusId)
                        if (request != subStatusRequest) return@launch
                        subStatusOptions = response.callingSubStatusOptions ?: emptyList()
                        subStatusSpinner.adapter = ArrayAdapter(this@NriDetailActivity,
                            android.R.layout.simple_spinner_dropdown_item, subStatusOptions.map { it.calling_status ?: "-" })
                    } catch (e: Exception) {
                        // A failure leaves the sub-status list empty, so Update refuses until
                        // another status is picked.
                        Toast.makeText(this@NriDetailActivity, "Failed to load sub-statuses: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        // Labels and spinners are added in screen order; the spinners were created earlier so the
        // status listener could reach subStatusSpinner.
        addSectionLabel("Calling Type Loan", gap)
        layout.addView(typeLoanSpinner)
        addSectionLabel("Calling Bank", gap)
        layout.addView(bankSpinner)
        addSectionLabel("Calling Status", gap)
        layout.addView(statusSpinner)
        addSectionLabel("Calling Sub Status", gap)
        layout.addView(subStatusSpinner)

        // The dialog closes on any button tap, including an Update refused by the check below.
        AlertDialog.Builder(this)
            .setTitle("Update Calling Status")
            .setView(layout)
            .setPositiveButton("Update") { _, _ ->
                val statusId = statusOptions.getOrNull(statusSpinner.selectedItemPosition)?.id?.toIntOrNull()
                // Status positions index statusOptions directly; an empty or still-loading
                // sub-status list gives null, which blocks the update.
                val subStatusId = subStatusOptions.getOrNull(subStatusSpinner.selectedItemPosition)?.id?.toIntOrNull()
                if (statusId == null || subStatusId == null) {
                    Toast.makeText(this, "Please select both status and sub-status", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                val typeLoanPos = typeLoanSpinner.selectedItemPosition
                // Position 0 is the Select row and sends null; position p maps to
                // typeLoanOptions[p - 1], and the bank spinner works the same way.
                val typeLoanId = if (typeLoanPos > 0) typeLoanOptions.getOrNull(typeLoanPos - 1)?.id?.toIntOrNull() else null
                val bankPos = bankSpinner.selectedItemPosition
                val bankId = if (bankPos > 0) bankOptions.getOrNull(bankPos - 1)?.id?.toIntOrNull() else null

                lifecycleScope.launch {
                    try {
                        // Sends the record id followed by the type loan, bank, status and
                        // sub-status ids.
                        val response = RetrofitClient.apiService.updateCallingStatus(
                            "Bearer $token",
                            UpdateCallingStatusRequest(recordId, typeLoanId, bankId, statusId, subStatusId)
                        )
                        if (response.success) {
                            Toast.makeText(this@NriDetailActivity, "Status updated", Toast.LENGTH_SHORT).show()
                            // Reloads the record, so the timeline, last call and next preselected
                            // status reflect the server's state.
                            loadDetail()
                        } else {
                            Toast.makeText(this@NriDetailActivity, response.message ?: "Update failed", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@NriDetailActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun placeCall(record: NriRecord) {
        val phone = record.mobile
        // A null or blank mobile stops here, before any permission is asked.
        if (phone.isNullOrBlank()) {
            Toast.makeText(this, "No phone number", Toast.LENGTH_SHORT).show()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // The call is placed from onRequestPermissionsResult once the grant arrives.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE)
            return
        }
        // Set before the call starts, so the contact is pending when the dialer takes over.
        CallSession.pendingContact = Contact(record.customer ?: "Unknown", phone, record.id)
        // ACTION_CALL dials at once, which is why CALL_PHONE has to be granted first.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant for this screen's request code continues; a refusal ends with no message.
        if (
            requestCode == REQUEST_CALL_PERMISSION_CODE &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // Retries with the record now loaded; placeCall checks the permission again and reads
            // the number afresh.
            currentRecord?.let { placeCall(it) }
        }
    }
}
