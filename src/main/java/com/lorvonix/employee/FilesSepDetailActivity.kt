/*
 * Loads one record from the API by id, shows it across six tab panels, and lets the user phone the
 * record's mobile number. onCreate reads the id from the launching Intent and a bearer token from
 * shared preferences, wires the tab buttons, then loadDetail fetches the record in a lifecycle
 * coroutine and passes each part of the response to a bind method. Those methods either fill fixed
 * views from the layout or build cards in code. The record is kept in currentRecord, which both
 * the Call Now button and the permission callback read, so a tap before loading finishes does
 * nothing. placeCall asks for CALL_PHONE when needed, and after a grant it stores the contact in
 * CallSession before starting the call intent.
 */
package com.lorvonix.employee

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
import com.lorvonix.employee.network.FilesSepRecord
import com.lorvonix.employee.network.RelationBankDetail
import com.lorvonix.employee.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

class FilesSepDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent key the caller must put the record id under. A missing or non-positive id stops
         * onCreate before any tab wiring or network call.
         */
        const val EXTRA_RECORD_ID = "files_sep_record_id"
        /**
         * Matched in onRequestPermissionsResult so that only the result of the call-permission
         * request retries the call.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2016
    }

    /**
     * Stays 0 when the extra is absent, and onCreate treats any value of 0 or below as missing.
     */
    private var recordId: Int = 0
    private var token  : String = ""
    /**
     * Null until loadDetail gets a successful response. Every call path checks it and quietly does
     * nothing while it is null.
     */
    private var currentRecord: FilesSepRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files_sep_detail)

        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        token = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE).getString("api_token", "") ?: ""

        // On this early return the tabs stay unwired, nothing is fetched and btnCallNow gets no
        // listener, so only the message is shown.
        if (recordId <= 0 || token.isEmpty()) {
            findViewById<TextView>(R.id.tvLoading).text = "Missing record or not logged in"
            return
        }

        setupTabs()
        loadDetail()

        // Set after loadDetail has launched its coroutine. That coroutine runs asynchronously, so
        // a tap can arrive while currentRecord is still null.
        findViewById<Button>(R.id.btnCallNow).setOnClickListener {
            currentRecord?.let { placeCall(it) }
        }
    }

    /**
     * Each button passes all six panels plus its own panel as the active one. Which panel is
     * visible before the first tap comes from the layout, not from this code.
     */
    private fun setupTabs() {
        val profile = findViewById<LinearLayout>(R.id.tabProfile)
        val employment = findViewById<LinearLayout>(R.id.tabEmployment)
        val status = findViewById<LinearLayout>(R.id.tabStatus)
        val bankAccount = findViewById<LinearLayout>(R.id.tabBankAccount)
        val relationBank = findViewById<LinearLayout>(R.id.tabRelationBank)
        val calling = findViewById<LinearLayout>(R.id.tabCalling)
        val btnProfile = findViewById<Button>(R.id.btnTabProfile)
        val btnEmployment = findViewById<Button>(R.id.btnTabEmployment)
        val btnStatus = findViewById<Button>(R.id.btnTabStatus)
        val btnBankAccount = findViewById<Button>(R.id.btnTabBankAccount)
        val btnRelationBank = findViewById<Button>(R.id.btnTabRelationBank)
        val btnCalling = findViewById<Button>(R.id.btnTabCalling)

        btnProfile.setOnClickListener {
            showTab(profile, employment, status, bankAccount, relationBank, calling, profile)
        }
        btnEmployment.setOnClickListener {
            showTab(profile, employment, status, bankAccount, relationBank, calling, employment)
        }
        btnStatus.setOnClickListener {
            showTab(profile, employment, status, bankAccount, relationBank, calling, status)
        }
        btnBankAccount.setOnClickListener {
            showTab(profile, employment, status, bankAccount, relationBank, calling, bankAccount)
        }
        btnRelationBank.setOnClickListener {
            showTab(profile, employment, status, bankAccount, relationBank, calling, relationBank)
        }
        btnCalling.setOnClickListener {
            showTab(profile, employment, status, bankAccount, relationBank, calling, calling)
        }
    }

    /**
     * Uses identity (===), so only the view passed as active becomes VISIBLE and the other five
     * become GONE, taking no space. If active is none of the six, all panels are hidden.
     */
    private fun showTab(
        profile: View,
        employment: View,
        status: View,
        bankAccount: View,
        relationBank: View,
        calling: View,
        active: View
    ) {
        profile.visibility = if (active === profile) View.VISIBLE else View.GONE
        employment.visibility = if (active === employment) View.VISIBLE else View.GONE
        status.visibility = if (active === status) View.VISIBLE else View.GONE
        bankAccount.visibility = if (active === bankAccount) View.VISIBLE else View.GONE
        relationBank.visibility = if (active === relationBank) View.VISIBLE else View.GONE
        calling.visibility = if (active === calling) View.VISIBLE else View.GONE
    }

    private fun loadDetail() {
        val tvLoading = findViewById<TextView>(R.id.tvLoading)
        val detailContainer = findViewById<LinearLayout>(R.id.detailContainer)

        lifecycleScope.launch {
            try {
                // Suspends inside lifecycleScope, so the request is cancelled if the activity is
                // destroyed before it returns.
                val response = RetrofitClient.apiService.getFilesSepDetail(
                    "Bearer $token", recordId
                )
                val rec = response.record
                // Treated as a failure when success is false or the record is missing. The
                // server's message, or a fallback, replaces the loading text and the detail
                // container stays hidden.
                if (!response.success || rec == null) {
                    tvLoading.text = response.message ?: "Failed to load record"
                    return@launch
                }

                // Set before the bind calls. If one of them throws, the catch shows the error
                // while calling is still possible.
                currentRecord = rec

                bindProfile(rec)
                bindEmployment(rec)
                // Null lists become empty, so each bind method shows its own empty-state text
                // instead of nothing.
                bindStatusHistory(response.statusHistory ?: emptyList())
                bindBankAccounts(response.bankAccounts ?: emptyList())
                bindRelationBanks(response.relationBanks ?: emptyList())
                bindCallLogs(
                    response.callLogs ?: emptyList(),
                    response.lastCallDurationSeconds,
                    response.lastCallAt
                )

                findViewById<TextView>(R.id.tvCustomer).text = rec.customer ?: "Unknown"

                // The loading text is swapped for the details only after every bind has finished,
                // so partly filled tabs are never shown.
                tvLoading.visibility = View.GONE
                detailContainer.visibility = View.VISIBLE

            } catch (e: Exception) {
                // Catches network, parsing and binding errors alike, and shows the exception
                // message in place of the loading text.
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }

    private fun bindProfile(rec: FilesSepRecord) {
        // Turns null, empty or whitespace-only text into "-". For example, "  " shows as "Mobile:
        // -". The other bind methods declare the same helper.
        fun v(s: String?) = s?.takeIf { it.isNotBlank() } ?: "-"

        findViewById<TextView>(R.id.tvMobile).text      = "Mobile: ${v(rec.mobile)}"
        findViewById<TextView>(R.id.tvEmail).text       = "Email: ${v(rec.email)}"
        findViewById<TextView>(R.id.tvAltMobile).text   = "Alternative Mobile: ${v(rec.alternativeMobile)}"
        findViewById<TextView>(R.id.tvCompany).text     = "Company: ${v(rec.company)}"
        findViewById<TextView>(R.id.tvPincode).text     = "Pincode: ${v(rec.pincode)}"
        findViewById<TextView>(R.id.tvState).text       = "State: ${v(rec.state)}"
        findViewById<TextView>(R.id.tvLocation).text    = "Location: ${v(rec.location)}"
        findViewById<TextView>(R.id.tvSubLocation).text = "Sub Location: ${v(rec.subLocation)}"
        findViewById<TextView>(R.id.tvNotes).text       = "Notes: ${v(rec.notes)}"
        findViewById<TextView>(R.id.tvQualification).text = "Qualification: ${v(rec.qualification)}"
        findViewById<TextView>(R.id.tvSource).text      = "Source: ${v(rec.source)}"
        findViewById<TextView>(R.id.tvResidentialAddress).text =
            "Residential Address: ${v(rec.residentialAddress)}"
        findViewById<TextView>(R.id.tvCreatedBy).text   = "Created By: ${v(rec.createdBy)}"
        val updatedByTv = findViewById<TextView>(R.id.tvUpdatedBy)
        // The whole line is hidden unless updatedBy has text. A missing updatedAt still shows as
        // "-", as in "Updated By: X at -".
        if (!rec.updatedBy.isNullOrBlank()) {
            updatedByTv.text = "Updated By: ${rec.updatedBy} at ${v(rec.updatedAt)}"
            updatedByTv.visibility = View.VISIBLE
        } else {
            updatedByTv.visibility = View.GONE
        }
    }

    private fun bindEmployment(rec: FilesSepRecord) {
        fun v(s: String?) = s?.takeIf { it.isNotBlank() } ?: "-"
        val groupDoctor = findViewById<LinearLayout>(R.id.groupDoctor)
        val groupCa = findViewById<LinearLayout>(R.id.groupCa)
        val tvSepType = findViewById<TextView>(R.id.tvSepType)

        // Matches exact, case-sensitive strings. "Doctor-Prof" falls to else and shows "Type:
        // Doctor-Prof" with both groups hidden, and null shows "Type: -".
        when (rec.sepTypeProfessional) {
            "doctor-prof" -> {
                tvSepType.text = "Type: Doctor"
                groupDoctor.visibility = View.VISIBLE
                groupCa.visibility = View.GONE
                findViewById<TextView>(R.id.tvDoctorOfficeAddress).text =
                    "Office Address: ${v(rec.doctorOfficeAddress)}"
                findViewById<TextView>(R.id.tvDoctorBranchAddress).text =
                    "Branch Address: ${v(rec.doctorBranchAddress)}"
                findViewById<TextView>(R.id.tvDoctorQualification).text =
                    "Qualification: ${v(rec.doctorQualification)}"
                findViewById<TextView>(R.id.tvDoctorYearPass).text =
                    "Year of Pass: ${v(rec.doctorYearPass)}"
                findViewById<TextView>(R.id.tvDoctorSpecialisation).text =
                    "Specialisation: ${v(rec.doctorSpecialisation)}"
                findViewById<TextView>(R.id.tvDoctorUniversity).text =
                    "University: ${v(rec.doctorUniversity)}"
            }
            "ca-prof" -> {
                tvSepType.text = "Type: CA"
                groupDoctor.visibility = View.GONE
                groupCa.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvCaOfficeAddress).text =
                    "Office Address: ${v(rec.caOfficeAddress)}"
                findViewById<TextView>(R.id.tvCaBranchAddress).text =
                    "Branch Address: ${v(rec.caBranchAddress)}"
                findViewById<TextView>(R.id.tvFirmName).text =
                    "Firm Name: ${v(rec.firmName)}"
                findViewById<TextView>(R.id.tvCaYearPass).text =
                    "Year of Pass: ${v(rec.caYearPass)}"
                findViewById<TextView>(R.id.tvCaNumber).text =
                    "CA Number: ${v(rec.caNumber)}"
            }
            else -> {
                tvSepType.text = "Type: ${v(rec.sepTypeProfessional)}"
                groupDoctor.visibility = View.GONE
                groupCa.visibility = View.GONE
            }
        }
    }

    /**
     * Rebuilds the container from scratch each time, and removeAllViews keeps repeated binds from
     * stacking duplicate cards.
     */
    private fun bindBankAccounts(bankAccounts: List<BankAccountDetail>) {
        fun v(s: String?) = s?.takeIf { it.isNotBlank() } ?: "-"
        val container = findViewById<LinearLayout>(R.id.bankAccountContainer)
        container.removeAllViews()

        if (bankAccounts.isEmpty()) {
            val emptyTv = TextView(this).apply {
                text = "No bank account details found"
                setPadding(0, 8, 0, 8)
            }
            container.addView(emptyTv)
            return
        }

        // One white card per account, in list order. Padding and margins are raw pixel values, so
        // their size changes with screen density.
        bankAccounts.forEach { account ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = 12 }
            }

            // Local function that captures the current card, so each row lands in this account's
            // card only. Blank values show as "-" through v.
            fun addRow(label: String, value: String?) {
                val tv = TextView(this).apply {
                    text = "$label: ${v(value)}"
                    textSize = 14f
                    setPadding(0, 4, 0, 4)
                }
                card.addView(tv)
            }

            addRow("Bank Name", account.bankName)
            addRow("Account Type", account.accountType)
            addRow("Account Number", account.accountNumber)
            addRow("Branch Name", account.branchName)
            addRow("IFSC Code", account.ifscCode)

            container.addView(card)
        }
    }

    /**
     * Same card layout as bindBankAccounts, but with nine loan rows. Amounts, rates and dates are
     * shown exactly as the API strings give them, with no formatting.
     */
    private fun bindRelationBanks(relationBanks: List<RelationBankDetail>) {
        fun v(s: String?) = s?.takeIf { it.isNotBlank() } ?: "-"
        val container = findViewById<LinearLayout>(R.id.relationBankContainer)
        container.removeAllViews()

        if (relationBanks.isEmpty()) {
            val emptyTv = TextView(this).apply {
                text = "No relationship with bank details found"
                setPadding(0, 8, 0, 8)
            }
            container.addView(emptyTv)
            return
        }

        relationBanks.forEach { rb ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = 12 }
            }

            fun addRow(label: String, value: String?) {
                val tv = TextView(this).apply {
                    text = "$label: ${v(value)}"
                    textSize = 14f
                    setPadding(0, 4, 0, 4)
                }
                card.addView(tv)
            }

            addRow("Bank Name", rb.bankName)
            addRow("Loan Type", rb.loanType)
            addRow("Loan Amount", rb.loanAmount)
            addRow("ROI", rb.roi)
            addRow("Tenure", rb.tenure)
            addRow("EMI", rb.emi)
            addRow("First EMI Date", rb.firstEmiDate)
            addRow("Last EMI Date", rb.lastEmiDate)
            addRow("Loan Account Number", rb.loanAccountNumber)

            container.addView(card)
        }
    }

    /**
     * Entries are shown in the order the API returns them. Unlike the call logs, they are not
     * sorted here.
     */
    private fun bindStatusHistory(history: List<FileStatusEntry>) {
        val container = findViewById<LinearLayout>(R.id.statusHistoryContainer)
        container.removeAllViews()

        if (history.isEmpty()) {
            val emptyTv = TextView(this).apply {
                text = "No file status updates yet"
                setPadding(0, 8, 0, 8)
            }
            container.addView(emptyTv)
            return
        }

        history.forEach { entry ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                setBackgroundColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = 6 }
            }

            card.addView(TextView(this).apply {
                // Each missing side shows a dash, so a null status with subStatus "Pending" reads
                // "- / Pending".
                text = "${entry.status.orDash()} / ${entry.subStatus.orDash()}"
                textSize = 14f
                setTextColor(0xFF3AAA35.toInt())
            })

            // This line is added only when at least one of bank or product has text. The missing
            // one still appears as "-".
            if (!entry.bankName.isNullOrBlank() || !entry.productName.isNullOrBlank()) {
                card.addView(TextView(this).apply {
                    text = "${entry.bankName.orDash()} · ${entry.productName.orDash()}"
                    textSize = 13f
                    setTextColor(0xFF4A5A7A.toInt())
                })
            }

            // Notes are shown raw, and the line is left out entirely when they are blank.
            if (!entry.notes.isNullOrBlank()) {
                card.addView(TextView(this).apply {
                    text = entry.notes
                    textSize = 13f
                })
            }

            card.addView(TextView(this).apply {
                // createdAt falls back to empty rather than a dash, so a missing time leaves the
                // line starting with spaces before "by".
                text = "${entry.createdAt.orEmpty()}  by ${entry.createdBy.orDash()}"
                textSize = 12f
                setTextColor(0xFF7A8FB5.toInt())
            })

            container.addView(card)
        }
    }

    /**
     * Returns epoch milliseconds for the "yyyy-MM-dd HH:mm:ss" pattern, read in the device's
     * default time zone. Blank or unparsable input gives null, and a new formatter per call avoids
     * sharing SimpleDateFormat.
     */
    private fun parseTs(ts: String?): Long? {
        if (ts.isNullOrBlank()) return null
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.parse(ts)?.time
        } catch (_: Exception) { null }
    }

    /**
     * Splits whole seconds into minutes and seconds, so 125 shows as "Duration: 2m 5s". A null
     * duration shows the no-calls text, and lastCallAt is shown raw or blank.
     */
    private fun bindCallLogs(logs: List<CallLogEntry>, lastCallDuration: Int?, lastCallAt: String?) {
        findViewById<TextView>(R.id.tvLastCallDuration).text =
            if (lastCallDuration != null) "Duration: ${lastCallDuration / 60}m ${lastCallDuration % 60}s"
            else "No calls logged yet"

        findViewById<TextView>(R.id.tvLastCallAt).text = lastCallAt ?: ""

        val container = findViewById<LinearLayout>(R.id.callLogsContainer)
        container.removeAllViews()

        // Newest first. Entries whose createdAt is missing or unparsable count as 0 and sink to
        // the end, and sortedByDescending is stable, so they keep their original relative order.
        val sorted = logs.sortedByDescending { parseTs(it.createdAt) ?: 0L }

        // Sorting never changes the size, so this is the same as checking logs for emptiness.
        if (sorted.isEmpty()) {
            val emptyTv = TextView(this).apply {
                text = "No calls logged yet"
                setPadding(0, 8, 0, 8)
            }
            container.addView(emptyTv)
            return
        }

        sorted.forEach { log ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                setBackgroundColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).also { it.bottomMargin = 6 }
            }

            card.addView(TextView(this).apply {
                // A null direction shows as "call" and a null duration as 0, so 61 seconds reads
                // "1m 1s" and a missing duration reads "0m 0s".
                text = "📞 ${log.direction ?: "call"} · ${(log.durationSeconds ?: 0) / 60}m ${(log.durationSeconds ?: 0) % 60}s"
                textSize = 14f
                setTextColor(0xFF132040.toInt())
            })

            card.addView(TextView(this).apply {
                text = log.createdAt ?: ""
                textSize = 12f
                setTextColor(0xFF7A8FB5.toInt())
            })

            container.addView(card)
        }
    }

    private fun placeCall(rec: FilesSepRecord) {
        // A null or blank mobile number shows a toast and returns before any permission check or
        // call.
        val number = rec.mobile?.takeIf { it.isNotBlank() } ?: run {
            Toast.makeText(this, "No phone number", Toast.LENGTH_SHORT).show()
            return
        }

        // Without CALL_PHONE the method asks for it and returns. The call is retried from
        // onRequestPermissionsResult only if the user grants it.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.CALL_PHONE),
                REQUEST_CALL_PERMISSION_CODE)
            return
        }

        // Remember who is being called before the call starts
        CallSession.pendingContact = (
            Contact(
                rec.customer ?: "Unknown",
                number,
                rec.databaseId
            )
        )

        // ACTION_CALL starts the call straight away with no dialer confirmation, which is why
        // CALL_PHONE is checked above.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
    }

    /**
     * Only the first result is read, since a single permission is requested. A denial does nothing
     * and shows no message, and a grant re-reads currentRecord before calling.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PERMISSION_CODE && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            currentRecord?.let { placeCall(it) }
        }
    }

    /**
     * Same blank-to-dash rule as the local v helpers, written as an extension and used only by
     * bindStatusHistory.
     */
    private fun String?.orDash(): String = if (isNullOrBlank()) "-" else this
}
