/*
 * Loads one NRI file record from the API and shows it on a tabbed screen, with a button that calls
 * the record's mobile number. onCreate reads the record id from the launching intent and the API
 * token from shared preferences, wires the tab buttons, then starts loadDetail. loadDetail fetches
 * the record in a coroutine and hands each part of the response to a bind method; these fill fixed
 * text views or rebuild cards inside container layouts. The fetched record is kept in
 * currentRecord, which both the call button and the permission callback read, so calling does
 * nothing until a load has succeeded.
 */
package com.lorvonix.employee

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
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
import com.lorvonix.employee.network.FilesNriRecord
import com.lorvonix.employee.network.RelationBankDetail
import com.lorvonix.employee.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

class FilesNriDetailActivity : AppCompatActivity() {

    /**
     * Stays 0 when the intent has no id; onCreate treats any value of 0 or below as missing.
     */
    private var recordId = 0
    /**
     * An empty token means no login; otherwise it is sent with a "Bearer " prefix on the detail
     * request.
     */
    private var token = ""
    /**
     * Null until loadDetail succeeds; placeCall is only reached through a let on this field.
     */
    private var currentRecord: FilesNriRecord? = null

    companion object {
        /**
         * Callers must put an Int extra under this key; a missing extra reads as 0 and the screen
         * stops with a message.
         */
        const val EXTRA_RECORD_ID = "files_nri_record_id"
        /**
         * Lets onRequestPermissionsResult tell this permission request apart from any other.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2018
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files_nri_detail)

        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        // getString may return null on the platform signature, so the elvis operator turns that
        // into an empty string for the check below.
        token = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE).getString("api_token", "") ?: ""

        // The early return leaves the tabs unwired, the call button without a listener and nothing
        // loaded; only the loading text changes.
        if (recordId <= 0 || token.isEmpty()) {
            findViewById<TextView>(R.id.tvLoading).text = "Missing record or not logged in"
            return
        }

        // The tab listeners only toggle visibility, so they can be wired before the containers
        // they show are filled.
        setupTabs()
        loadDetail()

        // Taps before the record has loaded, or after a failed load, are ignored because
        // currentRecord is still null.
        findViewById<Button>(R.id.btnCallNow).setOnClickListener {
            currentRecord?.let { placeCall(it) }
        }
    }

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

        // Hides all six panels and then shows only the ones passed in, so exactly one panel is
        // visible after each tab tap. Before the first tap, visibility comes from the layout.
        fun showTab(vararg views: View) {
            tabProfile.visibility = android.view.View.GONE
            tabEmployment.visibility = android.view.View.GONE
            tabStatus.visibility = android.view.View.GONE
            tabBankAccount.visibility = android.view.View.GONE
            tabRelationBank.visibility = android.view.View.GONE
            tabCalling.visibility = android.view.View.GONE
            views.forEach { it.visibility = android.view.View.VISIBLE }
        }

        btnProfile.setOnClickListener     { showTab(tabProfile) }
        btnEmployment.setOnClickListener  { showTab(tabEmployment) }
        btnStatus.setOnClickListener      { showTab(tabStatus) }
        btnBankAccount.setOnClickListener { showTab(tabBankAccount) }
        btnRelationBank.setOnClickListener {
            showTab(tabRelationBank)
        }
        btnCalling.setOnClickListener     { showTab(tabCalling) }
    }

    private fun loadDetail() {
        val loadingView = findViewById<TextView>(R.id.tvLoading)
        val container = findViewById<LinearLayout>(R.id.detailContainer)

        // lifecycleScope cancels this coroutine when the activity is destroyed, and it runs on the
        // main thread, so the binders can touch views directly.
        lifecycleScope.launch {
            try {
                val resp = RetrofitClient.apiService.getFilesNriDetail("Bearer $token", recordId)
                // Null lists become empty lists, so each binder shows its own "none found" text
                // instead of leaving its container blank.
                if (resp.success && resp.record != null) {
                    currentRecord = resp.record
                    bindProfile(resp.record)
                    bindEmployment(resp.record)
                    bindStatusHistory(resp.statusHistory ?: emptyList())
                    bindBankAccounts(resp.bankAccounts ?: emptyList())
                    bindRelationBanks(resp.relationBanks ?: emptyList())
                    bindCallLogs(
                        resp.callLogs ?: emptyList(),
                        resp.lastCallDurationSeconds,
                        resp.lastCallAt
                    )
                    findViewById<TextView>(R.id.tvCustomer).text = resp.record.customer ?: "Unknown"
                    // The loading view is swapped for the detail container only on success; on
                    // failure or exception it stays visible with the message.
                    loadingView.visibility = android.view.View.GONE
                    container.visibility = android.view.View.VISIBLE
                } else {
                    loadingView.text = resp.message ?: "Failed to load record"
                }
            } catch (e: Exception) {
                // Any exception from the request or the binding ends up here, and its message is
                // shown in place of the loading text.
                loadingView.text = "Error: ${e.message}"
            }
        }
    }

    /**
     * Null, empty and whitespace-only values all become "-". For example, "  " gives "-" and
     * "Pune" stays "Pune".
     */
    private fun display(value: String?): String =
        value?.takeIf { it.isNotBlank() } ?: "-"

    private fun setText(id: Int, value: String) {
        findViewById<TextView>(id).text = value
    }

    private fun bindProfile(r: FilesNriRecord) {
        setText(R.id.tvMobile, "Mobile: ${display(r.mobile)}")
        setText(R.id.tvEmail, "Email: ${display(r.email)}")
        setText(R.id.tvAltMobile, "Alternative Mobile: ${display(r.alternativeMobile)}")
        setText(R.id.tvCompany, "Company: ${display(r.company)}")
        setText(R.id.tvPincode, "Pincode: ${display(r.pincode)}")
        setText(R.id.tvState, "State: ${display(r.state)}")
        setText(R.id.tvLocation, "Location: ${display(r.location)}")
        setText(R.id.tvSubLocation, "Sub Location: ${display(r.subLocation)}")
        setText(R.id.tvNotes, "Notes: ${display(r.notes)}")
        setText(R.id.tvQualification, "Qualification: ${display(r.qualification)}")
        setText(R.id.tvSource, "Source: ${display(r.source)}")
        setText(R.id.tvResidentialAddress, "Residential Address: ${display(r.residentialAddress)}")
        setText(R.id.tvCreatedBy, "Created By: ${display(r.createdBy)}")

        // The updated-by line appears only when updatedBy has text; a missing updatedAt still
        // shows, as "Updated By: X at -".
        val tvUpdatedBy = findViewById<TextView>(R.id.tvUpdatedBy)
        if (!r.updatedBy.isNullOrBlank()) {
            tvUpdatedBy.text = "Updated By: ${r.updatedBy} at ${display(r.updatedAt)}"
            tvUpdatedBy.visibility = android.view.View.VISIBLE
        } else {
            tvUpdatedBy.visibility = android.view.View.GONE
        }
    }

    private fun bindEmployment(r: FilesNriRecord) {
        setText(R.id.tvCountry, "Country: ${display(r.country)}")
        setText(R.id.tvGrossSalary, "Gross Salary: ${display(r.grossSalary)}")
        setText(R.id.tvNetSalary, "Net Salary: ${display(r.netSalary)}")
    }

    /**
     * Clears the container first so that binding again does not duplicate cards, then builds one
     * white card per account with five labelled rows.
     */
    private fun bindBankAccounts(banks: List<BankAccountDetail>) {
        val container = findViewById<LinearLayout>(R.id.bankAccountContainer)
        container.removeAllViews()
        if (banks.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No bank account details found"
                setPadding(0, 8, 0, 8)
            })
            return
        }
        banks.forEach { bank ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // 0xFFFFFFFF is a Long literal in Kotlin; toInt gives the ARGB int for opaque
                // white.
                setBackgroundColor(0xFFFFFFFF.toInt())
                setPadding(28, 20, 28, 20)
                // Padding and margins are raw pixels.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
            }
            addBankAccountRow(card, "Bank Name", bank.bankName)
            addBankAccountRow(card, "Account Type", bank.accountType)
            addBankAccountRow(card, "Account Number", bank.accountNumber)
            addBankAccountRow(card, "Branch Name", bank.branchName)
            addBankAccountRow(card, "IFSC Code", bank.ifscCode)
            container.addView(card)
        }
    }

    /**
     * Applies the same blank-to-"-" rule as display, written inline.
     */
    private fun addBankAccountRow(parent: LinearLayout, label: String, value: String?) {
        parent.addView(TextView(this).apply {
            text = "$label: ${value?.takeIf { it.isNotBlank() } ?: "-"}"
            textSize = 14f
            setPadding(0, 4, 0, 4)
        })
    }

    /**
     * Works like bindBankAccounts but builds nine loan rows per card. The card gets its bottom
     * margin through its own layoutParams.
     */
    private fun bindRelationBanks(relations: List<RelationBankDetail>) {
        val container = findViewById<LinearLayout>(R.id.relationBankContainer)
        container.removeAllViews()
        if (relations.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No relationship with bank details found"
                setPadding(0, 8, 0, 8)
            })
            return
        }
        relations.forEach { relation ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(0xFFFFFFFF.toInt())
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
            }
            addRelationBankRow(card, "Bank Name", relation.bankName)
            addRelationBankRow(card, "Loan Type", relation.loanType)
            addRelationBankRow(card, "Loan Amount", relation.loanAmount)
            addRelationBankRow(card, "ROI", relation.roi)
            addRelationBankRow(card, "Tenure", relation.tenure)
            addRelationBankRow(card, "EMI", relation.emi)
            addRelationBankRow(card, "First EMI Date", relation.firstEmiDate)
            addRelationBankRow(card, "Last EMI Date", relation.lastEmiDate)
            addRelationBankRow(card, "Loan Account Number", relation.loanAccountNumber)
            container.addView(card)
        }
    }

    private fun addRelationBankRow(parent: LinearLayout, label: String, value: String?) {
        parent.addView(TextView(this).apply {
            text = "$label: ${display(value)}"
            textSize = 14f
            setPadding(0, 4, 0, 4)
        })
    }

    /**
     * Rows appear in the order the server sent them, with no sorting. Each row shows status and
     * sub-status, then optional bank/product and notes lines, then when and by whom.
     */
    private fun bindStatusHistory(history: List<FileStatusEntry>) {
        val container = findViewById<LinearLayout>(R.id.statusHistoryContainer)
        container.removeAllViews()
        if (history.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No file status updates yet"
                setPadding(0, 8, 0, 8)
            })
            return
        }
        history.forEach { h ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                setBackgroundColor(0xFFFFFFFF.toInt())
            }
            row.addView(TextView(this).apply {
                text = "${display(h.status)} / ${display(h.subStatus)}"
                textSize = 14f
                setTextColor(0xFF3AAA35.toInt())
            })
            // This line appears if either name has text; the missing one shows as "-".
            if (!h.bankName.isNullOrBlank() || !h.productName.isNullOrBlank()) {
                row.addView(TextView(this).apply {
                    text = "${display(h.bankName)} · ${display(h.productName)}"
                    textSize = 13f
                    setTextColor(0xFF4A5A7A.toInt())
                })
            }
            if (!h.notes.isNullOrBlank()) {
                row.addView(TextView(this).apply {
                    text = h.notes
                    textSize = 13f
                })
            }
            row.addView(TextView(this).apply {
                // A null createdAt leaves the line starting with two spaces before "by".
                text = "${h.createdAt ?: ""}  by ${display(h.createdBy)}"
                textSize = 12f
                setTextColor(0xFF7A8FB5.toInt())
            })
            // Here the margin params are passed to addView, not set on the row beforehand.
            container.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 6 })
        }
    }

    /**
     * Returns epoch milliseconds for a "yyyy-MM-dd HH:mm:ss" string read in the device time zone,
     * or null when it is blank or unparseable. A new formatter is made on each call because
     * SimpleDateFormat instances are not thread-safe.
     */
    private fun parseTs(ts: String?): Long? {
        if (ts.isNullOrBlank()) return null
        return try {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            fmt.parse(ts)?.time
        } catch (_: Exception) { null }
    }

    private fun bindCallLogs(logs: List<CallLogEntry>, lastDur: Int?, lastAt: String?) {
        // The seconds are split into minutes and remainder, so 125 shows as "Duration: 2m 5s". A
        // null value shows the no-calls text instead.
        findViewById<TextView>(R.id.tvLastCallDuration).text =
            if (lastDur != null) "Duration: ${lastDur / 60}m ${lastDur % 60}s" else "No calls logged yet"
        findViewById<TextView>(R.id.tvLastCallAt).text = lastAt ?: ""

        val container = findViewById<LinearLayout>(R.id.callLogsContainer)
        container.removeAllViews()
        // Newest first. Entries whose timestamp fails to parse get key 0 and so sink to the end;
        // sortedByDescending is stable, so among themselves they keep their original order.
        val sorted = logs.sortedByDescending { parseTs(it.createdAt) ?: 0L }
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
                setBackgroundColor(0xFFFFFFFF.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 6 }
            }
            // A missing duration is shown as "0m 0s".
            val dur = entry.durationSeconds ?: 0
            row.addView(TextView(this).apply {
                // A null direction is shown with the word "call".
                text = "📞 ${entry.direction ?: "call"} · ${dur / 60}m ${dur % 60}s"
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

    private fun placeCall(record: FilesNriRecord) {
        val number = record.mobile
        // With no number there is nothing to dial, so a toast is shown and no permission is
        // requested.
        if (number.isNullOrBlank()) {
            Toast.makeText(this, "No phone number", Toast.LENGTH_SHORT).show()
            return
        }
        // Without CALL_PHONE, the method asks for it and returns; onRequestPermissionsResult calls
        // placeCall again if the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE),
                REQUEST_CALL_PERMISSION_CODE)
            return
        }
        // The contact is stored in CallSession just before the call starts. The name falls back to
        // "Unknown" as in the header.
        CallSession.pendingContact = Contact(record.customer ?: "Unknown", number, record.databaseId)
        // ACTION_CALL places the call directly rather than opening a dialer, which is why the
        // CALL_PHONE check above is required.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because only one permission was requested; a denial
        // does nothing and shows no message.
        if (requestCode == REQUEST_CALL_PERMISSION_CODE && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            currentRecord?.let { placeCall(it) }
        }
    }
}
