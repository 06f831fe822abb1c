/*
 * Shows one record fetched from the API across six tab panels and lets the user dial its mobile
 * number. onCreate reads the record id from the intent and the bearer token from private
 * preferences, wires the tab buttons, and then starts loadDetail. loadDetail fetches the record in
 * a coroutine and hands each part of the response to its own bind method. The loaded record is
 * kept in currentRecord, which both the call button and the permission callback read, so a call
 * can only start after a load has succeeded. placeCall asks for the call permission when it is
 * missing, and onRequestPermissionsResult retries the call once the permission is granted.
 */
package com.lorvonix.employee

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lorvonix.employee.network.BankAccountDetail
import com.lorvonix.employee.network.CallLogEntry
import com.lorvonix.employee.network.FileStatusEntry
import com.lorvonix.employee.network.FilesSalRecord
import com.lorvonix.employee.network.RelationBankDetail
import com.lorvonix.employee.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

class FilesSalDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key under which callers must pass a positive Int record id; the default of
         * 0 read in onCreate counts as missing.
         */
        const val EXTRA_RECORD_ID = "files_sal_record_id"
        /**
         * Passed to requestPermissions and matched in onRequestPermissionsResult, so only the
         * result for this request triggers a retried call.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2012
    }

    /**
     * Stays 0 when the extra is absent, which onCreate treats as no record.
     */
    private var recordId: Int = 0
    /**
     * Sent as "Bearer <token>" with the detail request; an empty value stops onCreate before any
     * loading starts.
     */
    private var token: String = ""
    /**
     * Null until loadDetail succeeds; placeCall is reached only through this field, so taps on the
     * call button before then are ignored.
     */
    private var currentRecord: FilesSalRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files_sal_detail)

        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        val prefs = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
        // The elvis turns a null from getString into an empty string, so the isEmpty check below
        // covers both a missing and an empty token.
        token = prefs.getString("api_token", "") ?: ""

        // On either failure the loading text shows the message and the method returns before the
        // tabs, the load or the call button are set up.
        if (recordId <= 0 || token.isEmpty()) {
            findViewById<TextView>(R.id.tvLoading).text = "Missing record or not logged in"
            return
        }

        setupTabs()
        loadDetail()

        // The listener reads currentRecord at tap time instead of capturing a record, so it sees
        // the record once the asynchronous load stores it.
        findViewById<Button>(R.id.btnCallNow).setOnClickListener {
            currentRecord?.let { placeCall(it) }
        }
    }

    /**
     * The six panels are looked up once here and captured by the click lambdas; each button passes
     * all six plus the one to reveal.
     */
    private fun setupTabs() {
        val profileTab = findViewById<LinearLayout>(R.id.tabProfile)
        val employmentTab = findViewById<LinearLayout>(R.id.tabEmployment)
        val statusTab = findViewById<LinearLayout>(R.id.tabStatus)
        val bankTab = findViewById<LinearLayout>(R.id.tabBankAccount)
        val relationBankTab = findViewById<LinearLayout>(R.id.tabRelationBank)
        val callingTab = findViewById<LinearLayout>(R.id.tabCalling)

        findViewById<Button>(R.id.btnTabProfile).setOnClickListener {
            showTab(profileTab, employmentTab, statusTab, bankTab, relationBankTab, callingTab, profileTab)
        }
        findViewById<Button>(R.id.btnTabEmployment).setOnClickListener {
            showTab(profileTab, employmentTab, statusTab, bankTab, relationBankTab, callingTab, employmentTab)
        }
        findViewById<Button>(R.id.btnTabStatus).setOnClickListener {
            showTab(profileTab, employmentTab, statusTab, bankTab, relationBankTab, callingTab, statusTab)
        }
        findViewById<Button>(R.id.btnTabBankAccount).setOnClickListener {
            showTab(profileTab, employmentTab, statusTab, bankTab, relationBankTab, callingTab, bankTab)
        }
        findViewById<Button>(R.id.btnTabRelationBank).setOnClickListener {
            showTab(profileTab, employmentTab, statusTab, bankTab, relationBankTab, callingTab, relationBankTab)
        }
        findViewById<Button>(R.id.btnTabCalling).setOnClickListener {
            showTab(profileTab, employmentTab, statusTab, bankTab, relationBankTab, callingTab, callingTab)
        }
    }

    /**
     * Compares by identity (===) against each panel, so exactly one of the six becomes VISIBLE and
     * the other five GONE, which also removes them from layout. Example: the Status button passes
     * statusTab as visible, leaving only the status panel shown.
     */
    private fun showTab(
        profile: LinearLayout, employment: LinearLayout,
        status: LinearLayout, bank: LinearLayout,
        relationBank: LinearLayout, calling: LinearLayout, visible: LinearLayout
    ) {
        profile.visibility = if (visible === profile) View.VISIBLE else View.GONE
        employment.visibility = if (visible === employment) View.VISIBLE else View.GONE
        status.visibility = if (visible === status) View.VISIBLE else View.GONE
        bank.visibility = if (visible === bank) View.VISIBLE else View.GONE
        relationBank.visibility = if (visible === relationBank) View.VISIBLE else View.GONE
        calling.visibility = if (visible === calling) View.VISIBLE else View.GONE
    }

    private fun loadDetail() {
        val tvLoading = findViewById<TextView>(R.id.tvLoading)
        val detailContainer = findViewById<LinearLayout>(R.id.detailContainer)

        // lifecycleScope cancels this coroutine when the activity is destroyed, and its view
        // updates run on the main thread.
        lifecycleScope.launch {
            try {
                // Any exception from the request or from the binding below lands in the catch and
                // is shown in place of the loading text.
                val response = RetrofitClient.apiService.getFilesSalDetail("Bearer $token", recordId)
                // The record must be present before any tab is bound.
                if (response.success && response.record != null) {
                    // Stored first so the call button and the permission retry can use the record
                    // as soon as the detail is shown.
                    currentRecord = response.record
                    bindProfile(response.record)
                    bindEmployment(response.record)
                    // The list fields may be null in the response; orEmpty turns a null into an
                    // empty list so each bind method shows its own empty-state message.
                    bindStatusHistory(response.statusHistory.orEmpty())
                    bindBankAccounts(response.bankAccounts.orEmpty())
                    bindRelationBanks(response.relationBanks.orEmpty())
                    // The last-call duration and time come from the response itself, not from the
                    // logs list, and bindCallLogs shows them as a summary apart from the list
                    // rows.
                    bindCallLogs(response.callLogs.orEmpty(), response.lastCallDurationSeconds, response.lastCallAt)
                    findViewById<TextView>(R.id.tvCustomer).text =
                        response.record.customer ?: "Unknown"
                    // The detail container appears only on success; on failure the loading view
                    // stays visible and carries the message instead.
                    tvLoading.visibility = View.GONE
                    detailContainer.visibility = View.VISIBLE
                } else {
                    // Falls back to a generic text when the server sends no message.
                    tvLoading.text = response.message ?: "Failed to load record"
                }
            } catch (e: Exception) {
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }

    /**
     * Returns "-" for null, empty or whitespace-only values so every label shows some value; for
     * example display("  ") gives "-" while display("abc") gives "abc".
     */
    private fun display(value: String?): String = if (value.isNullOrBlank()) "-" else value

    /**
     * Fills the profile panel with "Label: value" lines, each passed through display so missing
     * fields read as "-".
     */
    private fun bindProfile(record: FilesSalRecord) {
        findViewById<TextView>(R.id.tvMobile).text = "Mobile: ${display(record.mobile)}"
        findViewById<TextView>(R.id.tvEmail).text = "Email: ${display(record.email)}"
        findViewById<TextView>(R.id.tvAltMobile).text =
            "Alternative Mobile: ${display(record.alternativeMobile)}"
        findViewById<TextView>(R.id.tvCompany).text = "Company: ${display(record.company)}"
        findViewById<TextView>(R.id.tvPincode).text = "Pincode: ${display(record.pincode)}"
        findViewById<TextView>(R.id.tvState).text = "State: ${display(record.state)}"
        findViewById<TextView>(R.id.tvLocation).text = "Location: ${display(record.location)}"
        findViewById<TextView>(R.id.tvSubLocation).text =
            "Sub Location: ${display(record.subLocation)}"
        findViewById<TextView>(R.id.tvNotes).text = "Notes: ${display(record.notes)}"
        findViewById<TextView>(R.id.tvQualification).text =
            "Qualification: ${display(record.qualification)}"
        findViewById<TextView>(R.id.tvSource).text = "Source: ${display(record.source)}"
        findViewById<TextView>(R.id.tvResidentialAddress).text =
            "Residential Address: ${display(record.residentialAddress)}"

        findViewById<TextView>(R.id.tvCreatedBy).text =
            "Created By: ${display(record.createdBy)}"

        // The updated-by line is shown only when updatedBy has text; a timestamp alone never makes
        // it visible, and a missing updatedAt then reads as "at -".
        val updatedByTv = findViewById<TextView>(R.id.tvUpdatedBy)
        if (!record.updatedBy.isNullOrBlank()) {
            updatedByTv.text =
                "Updated By: ${record.updatedBy} at ${display(record.updatedAt)}"
            updatedByTv.visibility = View.VISIBLE
        } else {
            updatedByTv.visibility = View.GONE
        }
    }

    /**
     * Follows the same pattern as bindProfile for the employment panel; salary values appear as
     * the received strings with no number formatting.
     */
    private fun bindEmployment(record: FilesSalRecord) {
        findViewById<TextView>(R.id.tvOfficeAddress).text =
            "Office Address: ${display(record.officeAddress)}"
        findViewById<TextView>(R.id.tvCompanyType).text =
            "Company Type: ${display(record.companyType)}"
        findViewById<TextView>(R.id.tvBirthDate).text =
            "Birth Date: ${display(record.birthDate)}"
        findViewById<TextView>(R.id.tvGrossSalary).text =
            "Gross Salary: ${display(record.grossSalary)}"
        findViewById<TextView>(R.id.tvGrossSalaryAmount).text =
            "Gross Salary Amount: ${display(record.grossSalaryAmount)}"
        findViewById<TextView>(R.id.tvNetSalary).text =
            "Net Salary: ${display(record.netSalary)}"
        findViewById<TextView>(R.id.tvNetSalaryAmount).text =
            "Net Salary Amount: ${display(record.netSalaryAmount)}"
        findViewById<TextView>(R.id.tvDesignation).text =
            "Designation: ${display(record.designation)}"
        findViewById<TextView>(R.id.tvOfficialEmail).text =
            "Official Email: ${display(record.officialEmail)}"
        findViewById<TextView>(R.id.tvPaymentType).text =
            "Payment Type: ${display(record.paymentType)}"
        findViewById<TextView>(R.id.tvPresentExperience).text =
            "Present Experience: ${display(record.presentExperience)}"
        findViewById<TextView>(R.id.tvTotalExperience).text =
            "Total Experience: ${display(record.totalExperience)}"
    }

    private fun bindBankAccounts(accounts: List<BankAccountDetail>) {
        val container = findViewById<LinearLayout>(R.id.bankAccountContainer)
        // Cleared first so that binding again replaces the rows instead of appending to them.
        container.removeAllViews()

        // An empty list gets one placeholder line instead of cards.
        if (accounts.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No bank account details found"
                setPadding(0, 8, 0, 8)
            })
            return
        }

        // Each account becomes its own vertical white card at full width with a 12 px gap below;
        // the padding and margin values are raw pixels, not dp.
        for (acc in accounts) {
            val itemView = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
            }

            // This local helper closes over the current iteration's itemView, so each call appends
            // a "Label: value" row to that card only; inside it, this is the activity, used as the
            // TextView context.
            fun addRow(label: String, value: String?) {
                itemView.addView(TextView(this).apply {
                    text = "$label: ${display(value)}"
                    textSize = 14f
                    setPadding(0, 4, 0, 4)
                })
            }

            addRow("Bank Name", acc.bankName)
            addRow("Account Type", acc.accountType)
            addRow("Account Number", acc.accountNumber)
            addRow("Branch Name", acc.branchName)
            addRow("IFSC Code", acc.ifscCode)

            container.addView(itemView)
        }
    }

    /**
     * Builds the relationship-bank panel the same way as bindBankAccounts, with one card per entry
     * holding nine loan rows, each shown through display.
     */
    private fun bindRelationBanks(relationBanks: List<RelationBankDetail>) {
        val container = findViewById<LinearLayout>(R.id.relationBankContainer)
        container.removeAllViews()

        if (relationBanks.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No relationship with bank details found"
                setPadding(0, 8, 0, 8)
            })
            return
        }

        for (bank in relationBanks) {
            val itemView = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
            }

            fun addRow(label: String, value: String?) {
                itemView.addView(TextView(this).apply {
                    text = "$label: ${display(value)}"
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

            container.addView(itemView)
        }
    }

    private fun bindStatusHistory(history: List<FileStatusEntry>) {
        val container = findViewById<LinearLayout>(R.id.statusHistoryContainer)
        // Cleared first so that binding again does not duplicate entries.
        container.removeAllViews()

        if (history.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No file status updates yet"
                setPadding(0, 8, 0, 8)
            })
            return
        }

        // Each entry gets a card of two to four lines: the status line, an optional bank and
        // product line, optional notes, and the created line.
        for (entry in history) {
            val itemView = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                setBackgroundColor(Color.WHITE)
            }

            itemView.addView(TextView(this).apply {
                // Example: status "Open" with a null subStatus reads "Open / -".
                text = display(entry.status) + " / " + display(entry.subStatus)
                textSize = 14f
                setTextColor(0xFF3AAA35.toInt())
            })

            // The bank line appears when at least one of the two values has text, and the other
            // side then shows "-"; for example bankName "X" with no product gives "X · -".
            if (!entry.bankName.isNullOrBlank() || !entry.productName.isNullOrBlank()) {
                itemView.addView(TextView(this).apply {
                    text = display(entry.bankName) + " · " + display(entry.productName)
                    textSize = 13f
                    setTextColor(0xFF4A5A7A.toInt())
                })
            }

            // Notes are shown raw without display, because this line only exists when they are
            // non-blank.
            if (!entry.notes.isNullOrBlank()) {
                itemView.addView(TextView(this).apply {
                    text = entry.notes
                    textSize = 13f
                })
            }

            // A null createdAt becomes an empty string rather than "-", so the line then starts
            // with the spaces before "by".
            itemView.addView(TextView(this).apply {
                text = "${entry.createdAt ?: ""}  by ${display(entry.createdBy)}"
                textSize = 12f
                setTextColor(0xFF7A8FB5.toInt())
            })

            // The layout params are passed to addView here, which gives a 6 px gap below each
            // card.
            container.addView(itemView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 6 })
        }
    }

    /**
     * Fills the calling panel with a summary of the last call taken from the response fields, then
     * one card per log entry in sorted order.
     */
    private fun bindCallLogs(logs: List<CallLogEntry>, lastDuration: Int?, lastAt: String?) {
        val tvDuration = findViewById<TextView>(R.id.tvLastCallDuration)
        val tvAt = findViewById<TextView>(R.id.tvLastCallAt)

        // Splits the seconds into whole minutes and a remainder; for example 125 gives "Duration:
        // 2m 5s", and 0 gives "0m 0s", because only null selects the no-calls text.
        tvDuration.text = if (lastDuration != null) {
            "Duration: ${lastDuration / 60}m ${lastDuration % 60}s"
        } else "No calls logged yet"
        // A null time leaves the line blank rather than showing "-".
        tvAt.text = lastAt ?: ""

        val container = findViewById<LinearLayout>(R.id.callLogsContainer)
        container.removeAllViews()

        // Newest calls first; unparseable timestamps sort last
        val sorted = logs.sortedByDescending { it.createdAt?.let { ts -> parseTs(ts) } ?: 0L }

        // Sorting keeps the size, so this branch is taken exactly when logs was empty, even if the
        // summary above showed a duration.
        if (sorted.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No calls logged yet"
                setPadding(0, 8, 0, 8)
            })
            return
        }

        for (log in sorted) {
            // A missing duration counts as 0, giving "0m 0s" on the card.
            val min = (log.durationSeconds ?: 0) / 60
            val sec = (log.durationSeconds ?: 0) % 60

            val itemView = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                setBackgroundColor(Color.WHITE)
            }
            itemView.addView(TextView(this).apply {
                // A null direction is shown as the word "call".
                text = "📞 ${log.direction ?: "call"} · ${min}m ${sec}s"
                textSize = 14f
                setTextColor(0xFF132040.toInt())
            })
            itemView.addView(TextView(this).apply {
                text = log.createdAt ?: ""
                textSize = 12f
                setTextColor(0xFF7A8FB5.toInt())
            })
            container.addView(itemView, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 6 })
        }
    }

    /**
     * Returns epoch milliseconds for strings in the "yyyy-MM-dd HH:mm:ss" shape, read in the
     * default time zone; any parse exception gives null, which the sort then treats as 0. A new
     * formatter is built on every call.
     */
    private fun parseTs(ts: String): Long? {
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(ts)?.time
        } catch (_: Exception) { null }
    }

    /**
     * Checks in order for a phone number and then the CALL_PHONE permission, and only then starts
     * the call; each failed check returns without dialing.
     */
    private fun placeCall(record: FilesSalRecord) {
        val mobile = record.mobile
        if (mobile.isNullOrBlank()) {
            Toast.makeText(this, "No phone number", Toast.LENGTH_SHORT).show(); return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
            PackageManager.PERMISSION_GRANTED) {
            // No call is placed now; onRequestPermissionsResult calls placeCall again if the user
            // grants the permission.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE),
                REQUEST_CALL_PERMISSION_CODE); return
        }
        // The pending contact is assigned before startActivity, so it is already set when the call
        // activity launches; a null customer name falls back to "Unknown".
        CallSession.pendingContact = Contact(record.customer ?: "Unknown", mobile, record.databaseId)
        // ACTION_CALL dials the number directly without a confirmation screen, which is why
        // CALL_PHONE must be granted first.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$mobile")))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            // Only one permission is requested, so the first result decides; an empty results
            // array or a denial does nothing, with no message to the user.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Reads currentRecord again instead of keeping the record from the first attempt,
                // so a null record dials nothing; placeCall also checks the permission again.
                currentRecord?.let { placeCall(it) }
            }
        }
    }
}
