/*
 * Shows one customer record loaded from the server across six tab panels and lets the user phone
 * that customer. onCreate reads the record id from the launching intent and the API token from
 * shared preferences. If either is missing, it shows a message and stops; otherwise it wires the
 * tabs and starts loadDetail. A successful load stores the record in currentRecord and passes each
 * part of the response to a bind method that fills one panel. The call button and the permission
 * callback both act only on currentRecord, so nothing is dialed before a load has succeeded.
 */
package com.lorvonix.employee

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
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
import com.lorvonix.employee.network.FilesEduRecord
import com.lorvonix.employee.network.RelationBankDetail
import com.lorvonix.employee.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * State lives in three fields filled in onCreate and loadDetail; every bind method rebuilds its
 * views from scratch and reads no field.
 */
class FilesEduDetailActivity : AppCompatActivity() {

    /**
     * Stays 0 when the intent carries no id, and onCreate treats any value of 0 or below as
     * missing.
     */
    private var recordId = 0
    /**
     * Sent as a Bearer token on the detail request; it is read once and never refreshed while the
     * screen is open.
     */
    private var token = ""
    /**
     * Set only after a successful load, so it is null before the response arrives and stays null
     * when the load fails; placeCall is reached only through a non-null value.
     */
    private var currentRecord: FilesEduRecord? = null

    companion object {
        /**
         * Callers must put the record's id under this key as an Int, because it is read with
         * getIntExtra and a default of 0.
         */
        const val EXTRA_RECORD_ID = "files_edu_record_id"
        /**
         * Lets onRequestPermissionsResult tell this screen's CALL_PHONE request apart from any
         * other permission result.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2020
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files_edu_detail)

        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        token = getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE)
            .getString("api_token", "") ?: ""

        // Returning here skips tab wiring, loading and the call button listener, so the screen
        // shows only this message.
        if (recordId <= 0 || token.isEmpty()) {
            findViewById<TextView>(R.id.tvLoading).text = "Missing record or not logged in"
            return
        }

        setupTabs()
        loadDetail()

        // loadDetail runs asynchronously, so a tap that comes before the response does nothing
        // because currentRecord is still null.
        findViewById<Button>(R.id.btnCallNow).setOnClickListener {
            currentRecord?.let { placeCall(it) }
        }
    }

    /**
     * Each button passes all six panels plus its own panel to showTab; nothing is shown here, so
     * which panel is visible at first comes from the layout.
     */
    private fun setupTabs() {
        val tabProfile = findViewById<LinearLayout>(R.id.tabProfile)
        val tabEmployment = findViewById<LinearLayout>(R.id.tabEmployment)
        val tabStatus = findViewById<LinearLayout>(R.id.tabStatus)
        val tabBankAccount = findViewById<LinearLayout>(R.id.tabBankAccount)
        val tabRelationBank = findViewById<LinearLayout>(R.id.tabRelationBank)
        val tabCalling = findViewById<LinearLayout>(R.id.tabCalling)
        val btnProfile = findViewById<Button>(R.id.btnTabProfile)
        val btnEmployment = findViewById<Button>(R.id.btnTabEmployment)
        val btnStatus = findViewById<Button>(R.id.btnTabStatus)
        val btnBankAccount = findViewById<Button>(R.id.btnTabBankAccount)
        val btnRelationBank = findViewById<Button>(R.id.btnTabRelationBank)
        val btnCalling = findViewById<Button>(R.id.btnTabCalling)

        btnProfile.setOnClickListener { showTab(tabProfile, tabEmployment, tabStatus, tabBankAccount, tabRelationBank, tabCalling, tabProfile) }
        btnEmployment.setOnClickListener { showTab(tabProfile, tabEmployment, tabStatus, tabBankAccount, tabRelationBank, tabCalling, tabEmployment) }
        btnStatus.setOnClickListener { showTab(tabProfile, tabEmployment, tabStatus, tabBankAccount, tabRelationBank, tabCalling, tabStatus) }
        btnBankAccount.setOnClickListener { showTab(tabProfile, tabEmployment, tabStatus, tabBankAccount, tabRelationBank, tabCalling, tabBankAccount) }
        btnRelationBank.setOnClickListener { showTab(tabProfile, tabEmployment, tabStatus, tabBankAccount, tabRelationBank, tabCalling, tabRelationBank) }
        btnCalling.setOnClickListener { showTab(tabProfile, tabEmployment, tabStatus, tabBankAccount, tabRelationBank, tabCalling, tabCalling) }
    }

    /**
     * Exactly one panel, the one passed as activeTab, ends up VISIBLE; the other five become GONE
     * so they take no space in the layout.
     */
    private fun showTab(
        tabProfile: LinearLayout,
        tabEmployment: LinearLayout,
        tabStatus: LinearLayout,
        tabBankAccount: LinearLayout,
        tabRelationBank: LinearLayout,
        tabCalling: LinearLayout,
        activeTab: LinearLayout,
    ) {
        tabProfile.visibility = if (activeTab == tabProfile) View.VISIBLE else View.GONE
        tabEmployment.visibility = if (activeTab == tabEmployment) View.VISIBLE else View.GONE
        tabStatus.visibility = if (activeTab == tabStatus) View.VISIBLE else View.GONE
        tabBankAccount.visibility = if (activeTab == tabBankAccount) View.VISIBLE else View.GONE
        tabRelationBank.visibility = if (activeTab == tabRelationBank) View.VISIBLE else View.GONE
        tabCalling.visibility = if (activeTab == tabCalling) View.VISIBLE else View.GONE
    }


    private fun loadDetail() {
        val tvLoading = findViewById<TextView>(R.id.tvLoading)
        val container = findViewById<LinearLayout>(R.id.detailContainer)
        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed,
        // so the views can be updated directly after the suspending call.
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getFilesEduDetail("Bearer $token", recordId)
                // Both conditions are required; a response with success true but no record falls
                // through to the message branch, and the container stays hidden.
                if (response.success && response.record != null) {
                    // Stored before binding so the call button works as soon as the container
                    // becomes visible.
                    currentRecord = response.record
                    bindProfile(response.record)
                    bindEmployment(response.record)
                    // Missing lists become empty lists, so each bind method shows its own "no
                    // details" text instead of failing.
                    bindStatusHistory(response.statusHistory ?: listOf())
                    bindBankAccounts(response.bankAccounts ?: listOf())
                    bindRelationBanks(response.relationBanks ?: listOf())
                    // The summary line uses the separate last-call fields from the response, not
                    // the newest entry of the list.
                    bindCallLogs(response.callLogs ?: listOf(), response.lastCallDurationSeconds, response.lastCallAt)
                    findViewById<TextView>(R.id.tvCustomer).text = response.record.customer ?: "Unknown"
                    tvLoading.visibility = View.GONE
                    container.visibility = View.VISIBLE
                } else {
                    tvLoading.text = response.message ?: "Failed to load record"
                }
            } catch (e: Exception) {
                // Network, HTTP and parsing failures all end here; tvLoading stays visible with
                // the exception text, and there is no retry.
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }

    /**
     * Null, empty and whitespace-only values all render as "-"; for example, "  " gives "-" while
     * "Pune" is shown unchanged.
     */
    private fun display(value: String?): String = if (value.isNullOrBlank()) "-" else value

    private fun bindProfile(record: FilesEduRecord) {
        findViewById<TextView>(R.id.tvMobile).text = "Mobile: ${display(record.mobile)}"
        findViewById<TextView>(R.id.tvEmail).text = "Email: ${display(record.email)}"
        findViewById<TextView>(R.id.tvAltMobile).text = "Alternative Mobile: ${display(record.alternativeMobile)}"
        findViewById<TextView>(R.id.tvCompany).text = "Company: ${display(record.company)}"
        findViewById<TextView>(R.id.tvPincode).text = "Pincode: ${display(record.pincode)}"
        findViewById<TextView>(R.id.tvState).text = "State: ${display(record.state)}"
        findViewById<TextView>(R.id.tvLocation).text = "Location: ${display(record.location)}"
        findViewById<TextView>(R.id.tvSubLocation).text = "Sub Location: ${display(record.subLocation)}"
        findViewById<TextView>(R.id.tvNotes).text = "Notes: ${display(record.notes)}"
        findViewById<TextView>(R.id.tvQualification).text = "Qualification: ${display(record.qualification)}"
        findViewById<TextView>(R.id.tvSource).text = "Source: ${display(record.source)}"
        findViewById<TextView>(R.id.tvResidentialAddress).text = "Residential Address: ${display(record.residentialAddress)}"
        findViewById<TextView>(R.id.tvCreatedBy).text = "Created By: ${display(record.createdBy)}"
        val tvUpdatedBy = findViewById<TextView>(R.id.tvUpdatedBy)
        // The whole line is hidden when there is no updater, even if updatedAt has a value;
        // updatedAt alone is never shown.
        if (!record.updatedBy.isNullOrBlank()) {
            tvUpdatedBy.text = "Updated By: ${record.updatedBy} at ${display(record.updatedAt)}"
            tvUpdatedBy.visibility = View.VISIBLE
        } else {
            tvUpdatedBy.visibility = View.GONE
        }
    }

    private fun bindEmployment(record: FilesEduRecord) {
        findViewById<TextView>(R.id.tvOfficeAddress).text = "Office Address: ${display(record.officeAddress)}"
        findViewById<TextView>(R.id.tvBranchAddress).text = "Branch Address: ${display(record.branchAddress)}"
        findViewById<TextView>(R.id.tvInstitute).text = "Institute: ${display(record.institute)}"
        findViewById<TextView>(R.id.tvNoOfStudents).text = "Number Of Students: ${display(record.noOfStudents)}"
        findViewById<TextView>(R.id.tvCompanyType).text = "Company Type: ${display(record.companyType)}"
        findViewById<TextView>(R.id.tvStrength).text = "Strength: ${display(record.strength)}"
    }

    /**
     * Clearing first keeps a repeated bind from stacking duplicate rows; the same pattern is used
     * by the other list binders.
     */
    private fun bindBankAccounts(items: List<BankAccountDetail>) {
        val container = findViewById<LinearLayout>(R.id.bankAccountContainer)
        container.removeAllViews()
        if (items.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No bank account details found"
                setPadding(0, 8, 0, 8)
            })
            return
        }
        items.forEach { item ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                // Padding and margin values are raw pixels, so the spacing changes with screen
                // density.
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
            }
            // This local helper closes over the current item's row, so each call appends one
            // label/value line to that card only.
            fun addLine(label: String, value: String?) {
                row.addView(TextView(this).apply {
                    text = "$label: ${display(value)}"
                    textSize = 14f
                    setPadding(0, 4, 0, 4)
                })
            }
            addLine("Bank Name", item.bankName)
            addLine("Account Type", item.accountType)
            addLine("Account Number", item.accountNumber)
            addLine("Branch Name", item.branchName)
            addLine("IFSC Code", item.ifscCode)
            container.addView(row)
        }
    }

    /**
     * Same card-building pattern as bindBankAccounts, with nine loan fields per item, each passed
     * through display.
     */
    private fun bindRelationBanks(items: List<RelationBankDetail>) {
        val container = findViewById<LinearLayout>(R.id.relationBankContainer)
        container.removeAllViews()
        if (items.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No relationship with bank details found"
                setPadding(0, 8, 0, 8)
            })
            return
        }
        items.forEach { item ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
            }
            fun addLine(label: String, value: String?) {
                row.addView(TextView(this).apply {
                    text = "$label: ${display(value)}"
                    textSize = 14f
                    setPadding(0, 4, 0, 4)
                })
            }
            addLine("Bank Name", item.bankName)
            addLine("Loan Type", item.loanType)
            addLine("Loan Amount", item.loanAmount)
            addLine("ROI", item.roi)
            addLine("Tenure", item.tenure)
            addLine("EMI", item.emi)
            addLine("First EMI Date", item.firstEmiDate)
            addLine("Last EMI Date", item.lastEmiDate)
            addLine("Loan Account Number", item.loanAccountNumber)
            container.addView(row)
        }
    }

    /**
     * Entries are shown in the order the server sends them; unlike call logs, they are not sorted
     * here.
     */
    private fun bindStatusHistory(entries: List<FileStatusEntry>) {
        val container = findViewById<LinearLayout>(R.id.statusHistoryContainer)
        container.removeAllViews()

        if (entries.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No file status updates yet"
                setPadding(0, 8, 0, 8)
            })
            return
        }

        // Each card has a fixed status line and a fixed footer; the bank/product line and the
        // notes line appear only when they have content.
        entries.forEach { entry ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                setBackgroundColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 6 }
            }

            row.addView(TextView(this).apply {
                text = "${display(entry.status)} / ${display(entry.subStatus)}"
                textSize = 14f
                setTextColor(0xFF3AAA35.toInt())
            })
            // Shown when at least one of the two fields is present, and the missing one prints as
            // "-"; for example, bank "X" with no product gives "X · -".
            if (!entry.bankName.isNullOrBlank() || !entry.productName.isNullOrBlank()) {
                row.addView(TextView(this).apply {
                    text = "${display(entry.bankName)} · ${display(entry.productName)}"
                    textSize = 13f
                    setTextColor(0xFF4A5A7A.toInt())
                })
            }
            if (!entry.notes.isNullOrBlank()) {
                row.addView(TextView(this).apply {
                    text = entry.notes
                    textSize = 13f
                })
            }
            row.addView(TextView(this).apply {
                // A null createdAt becomes empty rather than "-", leaving the line starting with
                // spaces before "by".
                text = "${entry.createdAt ?: ""}  by ${display(entry.createdBy)}"
                textSize = 12f
                setTextColor(0xFF7A8FB5.toInt())
            })
            container.addView(row)
        }
    }

    /**
     * Parses with the device's default time zone into epoch milliseconds; blank text or any parse
     * failure returns null instead of throwing.
     */
    private fun parseTs(ts: String?): Long? {
        if (ts.isNullOrBlank()) return null
        return try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(ts)?.time
        } catch (e: Exception) { null }
    }

    private fun bindCallLogs(logs: List<CallLogEntry>, lastDuration: Int?, lastCallAt: String?) {
        // The total is split into whole minutes and leftover seconds; for example, 125 gives
        // "Duration: 2m 5s".
        findViewById<TextView>(R.id.tvLastCallDuration).text =
            if (lastDuration != null) "Duration: ${lastDuration / 60}m ${lastDuration % 60}s"
            else "No calls logged yet"
        findViewById<TextView>(R.id.tvLastCallAt).text = lastCallAt ?: ""

        val container = findViewById<LinearLayout>(R.id.callLogsContainer)
        container.removeAllViews()

        // Newest calls first; unparseable timestamps sort last
        val sorted = logs.sortedByDescending { parseTs(it.createdAt) ?: 0L }
        // sortedByDescending is stable, so entries with equal keys, including all unparseable ones
        // at 0, keep the server order among themselves; an empty result means logs was empty.
        if (sorted.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No calls logged yet"
                setPadding(0, 8, 0, 8)
            })
            return
        }

        sorted.forEach { entry ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                setBackgroundColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 6 }
            }
            // A missing duration is shown as 0m 0s rather than left out.
            val dur = entry.durationSeconds ?: 0
            val min = dur / 60; val sec = dur % 60
            row.addView(TextView(this).apply {
                // A null direction falls back to the word "call" in the row.
                text = "📞 ${entry.direction ?: "call"} · ${min}m ${sec}s"
                textSize = 14f
                setTextColor(0xFF132040.toInt())
            })
            row.addView(TextView(this).apply {
                text = entry.createdAt ?: ""
                textSize = 12f
                setTextColor(0xFF7A8FB5.toInt())
            })
            container.addView(row)
        }
    }

    private fun placeCall(record: FilesEduRecord) {
        // Only the primary mobile number is dialed; alternativeMobile is never used here.
        val phone = record.mobile.orEmpty()
        if (phone.isBlank()) {
            Toast.makeText(this, "No phone number", Toast.LENGTH_SHORT).show()
            return
        }

        // Without CALL_PHONE, this requests the permission and returns; the call is retried from
        // onRequestPermissionsResult only if the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CALL_PHONE),
                REQUEST_CALL_PERMISSION_CODE
            )
            return
        }

        // Set only once the permission is held and just before the call intent starts, so a
        // pending contact is recorded only for calls this method actually launches.
        CallSession.pendingContact = (
            Contact(
                record.customer ?: "Unknown",
                phone,
                record.databaseId
            )
        )
        // ACTION_CALL dials immediately without the dialer's confirmation, which is why CALL_PHONE
        // must be granted before this line.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because a single permission was requested; a denial or
        // an empty result (cancelled dialog) does nothing and shows no message.
        if (requestCode == REQUEST_CALL_PERMISSION_CODE &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Re-reads currentRecord instead of keeping the record from the first tap, which is
            // the same value unless a later load replaced it.
            currentRecord?.let { placeCall(it) }
        }
    }
}
