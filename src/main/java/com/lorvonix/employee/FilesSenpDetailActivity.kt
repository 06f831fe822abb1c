/*
 * Shows one record's details, fetched by id, in six switchable tab panels, and lets the user phone
 * the record's mobile number. onCreate reads the record id from the intent and the stored API
 * token, then wires the tab buttons and starts loadDetail. loadDetail calls the API in a lifecycle
 * coroutine, stores the record in currentRecord and hands each part of the response to a bind
 * method that fills fixed TextViews or rebuilds a container of generated rows. The call button and
 * the permission callback both go through placeCall, which reads currentRecord, so calling does
 * nothing until a load has succeeded.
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
import com.lorvonix.employee.network.FilesSenpRecord
import com.lorvonix.employee.network.RelationBankDetail
import com.lorvonix.employee.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Screen state lives in three fields filled in onCreate and loadDetail; every view lookup goes
 * through findViewById on activity_files_senp_detail, so each bind method depends on those ids
 * existing in that layout.
 */
class FilesSenpDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key under which callers pass the record id as an Int; any other type or a
         * missing extra reads as 0 and is rejected in onCreate.
         */
        const val EXTRA_RECORD_ID = "files_senp_record_id"
        /**
         * Matched in onRequestPermissionsResult to tell the CALL_PHONE request made by placeCall
         * apart from any other permission result.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2014
    }

    /**
     * Bearer token read from shared preferences; an empty value is treated as not logged in.
     */
    private var token: String = ""
    /**
     * Record id from the intent; only values above zero are loaded.
     */
    private var recordId: Int = 0
    /**
     * Set only after a successful load; stays null on failure, which keeps the call button and the
     * permission callback from dialing.
     */
    private var currentRecord: FilesSenpRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files_senp_detail)

        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        val sharedPref = getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE)
        token = sharedPref.getString("api_token", "") ?: ""

        // Returning here skips setupTabs, loadDetail and the call button listener, so the screen
        // shows only this message and every button stays inert.
        if (recordId <= 0 || token.isEmpty()) {
            findViewById<TextView>(R.id.tvLoading).text = "Missing record or not logged in"
            return
        }

        setupTabs()
        loadDetail()

        // The null-safe let makes taps before the response arrives, or after a failed load, do
        // nothing instead of crashing.
        findViewById<Button>(R.id.btnCallNow).setOnClickListener {
            currentRecord?.let { placeCall(it) }
        }
    }

    // ─── Tabs ───────────────────────────────────────────────────

    private fun setupTabs() {
        // The two lists are paired by position: button i shows panel i, so both must keep the same
        // order and length or a button opens the wrong panel or indexes past the end.
        val tabForms = listOf(
            findViewById<LinearLayout>(R.id.tabProfile),
            findViewById<LinearLayout>(R.id.tabEmployment),
            findViewById<LinearLayout>(R.id.tabStatus),
            findViewById<LinearLayout>(R.id.tabBankAccount),
            findViewById<LinearLayout>(R.id.tabRelationBank),
            findViewById<LinearLayout>(R.id.tabCalling)
        )
        val tabButtons = listOf(
            findViewById<Button>(R.id.btnTabProfile),
            findViewById<Button>(R.id.btnTabEmployment),
            findViewById<Button>(R.id.btnTabStatus),
            findViewById<Button>(R.id.btnTabBankAccount),
            findViewById<Button>(R.id.btnTabRelationBank),
            findViewById<Button>(R.id.btnTabCalling)
        )

        tabButtons.forEachIndexed { i, btn ->
            btn.setOnClickListener {
                // The whole list is passed so showTab can hide every other panel in the same pass.
                showTab(tabForms, tabForms[i])
            }
        }
    }

    /**
     * Compares by identity (===), not equality, so exactly the passed panel becomes VISIBLE and
     * each other one GONE; a panel not in the list would leave all of them hidden.
     */
    private fun showTab(forms: List<LinearLayout>, active: LinearLayout) {
        forms.forEach { it.visibility = if (it === active) View.VISIBLE else View.GONE }
    }

    // ─── Helpers ────────────────────────────────────────────────

    private fun display(value: String?): String = if (value.isNullOrBlank()) "-" else value

    // ─── Data loading ────────────────────────────────────────────

    private fun loadDetail() {
        val loadingText = findViewById<TextView>(R.id.tvLoading)
        val detailContainer = findViewById<LinearLayout>(R.id.detailContainer)

        // lifecycleScope cancels this coroutine when the activity is destroyed, and it runs on the
        // main thread, so the views below can be touched directly after the API call resumes.
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getFilesSenpDetail("Bearer $token", recordId)
                // A failed response or a missing record leaves the loading text in place with the
                // server message and keeps the detail container hidden.
                if (!response.success || response.record == null) {
                    loadingText.text = response.message ?: "Failed to load record"
                    return@launch
                }
                // Stored before binding so placeCall sees the record as soon as the details
                // appear.
                currentRecord = response.record
                bindProfile(response.record)
                bindEmployment(response.record)
                // Null lists from the server become empty lists so each bind method shows its own
                // "none found" text instead of failing.
                bindStatusHistory(response.statusHistory ?: emptyList())
                bindBankAccounts(response.bankAccounts ?: emptyList())
                bindRelationBanks(response.relationBanks ?: emptyList())
                bindCallLogs(
                    response.callLogs ?: emptyList(),
                    response.lastCallDurationSeconds,
                    response.lastCallAt
                )
                findViewById<TextView>(R.id.tvCustomer).text = response.record.customer ?: "Unknown"
                // The container is revealed only after every bind step has finished, so a partly
                // filled screen is never shown.
                loadingText.visibility = View.GONE
                detailContainer.visibility = View.VISIBLE
            } catch (e: Exception) {
                // Any exception thrown by the call or by a bind step lands here; the loading text
                // shows the message and the detail container stays hidden.
                loadingText.text = "Error: ${e.message}"
            }
        }
    }

    // ─── Bind: Profile tab ──────────────────────────────────────

    private fun bindProfile(record: FilesSenpRecord) {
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
        // The updated-by line is shown only when updatedBy has text; a blank updatedAt still
        // renders as "-" inside it.
        if (!record.updatedBy.isNullOrBlank()) {
            tvUpdatedBy.text = "Updated By: ${record.updatedBy} at ${display(record.updatedAt)}"
            tvUpdatedBy.visibility = View.VISIBLE
        } else {
            tvUpdatedBy.visibility = View.GONE
        }
    }

    // ─── Bind: Employment tab ───────────────────────────────────

    private fun bindEmployment(record: FilesSenpRecord) {
        findViewById<TextView>(R.id.tvOfficeAddress).text = "Office Address: ${display(record.officeAddress)}"
        findViewById<TextView>(R.id.tvBranchAddress).text = "Branch Address: ${display(record.branchAddress)}"
        findViewById<TextView>(R.id.tvIndustryName).text = "Industry: ${display(record.industryName)}"
        findViewById<TextView>(R.id.tvBusinessName).text = "Business Type: ${display(record.businessName)}"
        findViewById<TextView>(R.id.tvCompanyType).text = "Company Type: ${display(record.companyType)}"
        findViewById<TextView>(R.id.tvNatureBusiness).text = "Nature of Business: ${display(record.natureBusiness)}"
        findViewById<TextView>(R.id.tvIncorporationDate).text = "Incorporation Date: ${display(record.incorporationDate)}"
        findViewById<TextView>(R.id.tvVintageYear).text = "Vintage Year: ${display(record.vintageYear)}"
        findViewById<TextView>(R.id.tvFactoryAddress).text = "Factory Address: ${display(record.factoryAddress)}"
        findViewById<TextView>(R.id.tvFactoryPincode).text = "Factory Pincode: ${display(record.factoryPincode)}"
        findViewById<TextView>(R.id.tvGstNumber).text = "GST Number: ${display(record.gstNumber)}"
        findViewById<TextView>(R.id.tvCompanyPanNumber).text = "Company PAN: ${display(record.companyPanNumber)}"
        findViewById<TextView>(R.id.tvWebsite).text = "Website: ${display(record.website)}"
        findViewById<TextView>(R.id.tvSegmentType).text = "Segment Type: ${display(record.segmentType)}"
        findViewById<TextView>(R.id.tvRatingType).text = "Rating Type: ${display(record.ratingType)}"
        findViewById<TextView>(R.id.tvRatingName).text = "Rating: ${display(record.ratingName)}"
        findViewById<TextView>(R.id.tvBranches).text = "Branches: ${display(record.branches)}"
        findViewById<TextView>(R.id.tvEmployees).text = "Employees: ${display(record.employees)}"
    }

    // ─── Bind: Bank Account Details tab ─────────────────────────

    private fun bindBankAccounts(accounts: List<BankAccountDetail>) {
        val container = findViewById<LinearLayout>(R.id.bankAccountContainer)
        // Clearing first means a repeat bind replaces the cards rather than appending a second
        // copy.
        container.removeAllViews()

        // An empty list gets a single placeholder line and no cards.
        if (accounts.isEmpty()) {
            val emptyText = TextView(this).apply {
                text = "No bank account details found"
                setPadding(0, 8, 0, 8)
            }
            container.addView(emptyText)
            return
        }

        for (account in accounts) {
            // One white card per account; the 12 px bottom margin spaces consecutive cards.
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
            }

            // Local helper that captures the current card, so each row lands in the card being
            // built for this account; this here is the activity, not a view.
            fun addRow(label: String, value: String?) {
                card.addView(TextView(this).apply {
                    text = "$label: ${display(value)}"
                    textSize = 14f
                    setPadding(0, 4, 0, 4)
                })
            }

            addRow("Bank Name", account.bankName)
            addRow("Account Type", account.accountType)
            addRow("Account Number", account.accountNumber)
            addRow("Branch Name", account.branchName)
            addRow("IFSC Code", account.ifscCode)

            container.addView(card)
        }
    }

    // ─── Bind: Relation with Bank tab ───────────────────────────

    private fun bindRelationBanks(relations: List<RelationBankDetail>) {
        val container = findViewById<LinearLayout>(R.id.relationBankContainer)
        // Cleared before adding so rebinding replaces the previous cards.
        container.removeAllViews()

        if (relations.isEmpty()) {
            val emptyText = TextView(this).apply {
                text = "No relationship with bank details found"
                setPadding(0, 8, 0, 8)
            }
            container.addView(emptyText)
            return
        }

        // Builds one card per loan relation in the order the server sent them, each with the same
        // nine labelled rows.
        for (relation in relations) {
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                setPadding(28, 20, 28, 20)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 12 }
            }

            fun addRow(label: String, value: String?) {
                card.addView(TextView(this).apply {
                    text = "$label: ${display(value)}"
                    textSize = 14f
                    setPadding(0, 4, 0, 4)
                })
            }

            addRow("Bank Name", relation.bankName)
            addRow("Loan Type", relation.loanType)
            addRow("Loan Amount", relation.loanAmount)
            addRow("ROI", relation.roi)
            addRow("Tenure", relation.tenure)
            addRow("EMI", relation.emi)
            addRow("First EMI Date", relation.firstEmiDate)
            addRow("Last EMI Date", relation.lastEmiDate)
            addRow("Loan Account Number", relation.loanAccountNumber)

            container.addView(card)
        }
    }

    // ─── Bind: Current File Status tab ──────────────────────────

    private fun bindStatusHistory(history: List<FileStatusEntry>) {
        val container = findViewById<LinearLayout>(R.id.statusHistoryContainer)
        // Cleared so only the entries from this response are listed.
        container.removeAllViews()

        if (history.isEmpty()) {
            val emptyText = TextView(this).apply {
                text = "No file status updates yet"
                setPadding(0, 8, 0, 8)
            }
            container.addView(emptyText)
            return
        }

        for (entry in history) {
            // Captured as the activity because inside the apply blocks below this refers to the
            // LinearLayout being configured.
            val ctx = this
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                setBackgroundColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 6 }
            }

            row.addView(TextView(ctx).apply {
                text = "${display(entry.status)} / ${display(entry.subStatus)}"
                textSize = 14f
                // toInt converts the ARGB Long literal to the Int that setTextColor expects; the
                // same pattern is used for the other text colors here.
                setTextColor(0xFF3AAA35.toInt())
            })

            // The bank/product line appears when either field has text; the missing one shows as
            // "-", e.g. bank "X" with no product renders "X · -".
            if (!entry.bankName.isNullOrBlank() || !entry.productName.isNullOrBlank()) {
                row.addView(TextView(ctx).apply {
                    text = "${display(entry.bankName)} · ${display(entry.productName)}"
                    textSize = 13f
                    setTextColor(0xFF4A5A7A.toInt())
                })
            }

            // Notes get a line only when non-blank, with no label or placeholder.
            if (!entry.notes.isNullOrBlank()) {
                row.addView(TextView(ctx).apply {
                    text = entry.notes
                    textSize = 13f
                })
            }

            row.addView(TextView(ctx).apply {
                // A null createdAt becomes an empty string, so the line then begins with the
                // spaces before "by".
                text = "${entry.createdAt ?: ""}  by ${display(entry.createdBy)}"
                textSize = 12f
                setTextColor(0xFF7A8FB5.toInt())
            })

            // Entries are listed in the order received; unlike the call log, no sorting is
            // applied.
            container.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 6 })
        }
    }

    // ─── Bind: Calling tab ──────────────────────────────────────

    private fun parseTs(ts: String?): Long? {
        // Null or blank timestamps return null without attempting a parse.
        if (ts.isNullOrBlank()) return null
        return try {
            // Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and returns epoch
            // milliseconds; a parse failure returns null through the catch. A new formatter is
            // created on every call.
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(ts)?.time
        } catch (_: Exception) { null }
    }

    private fun bindCallLogs(logs: List<CallLogEntry>, lastDuration: Int?, lastAt: String?) {
        // The summary duration is split into whole minutes and leftover seconds, e.g. 125 seconds
        // shows "Duration: 2m 5s"; a null value shows the no-calls text.
        findViewById<TextView>(R.id.tvLastCallDuration).text =
            if (lastDuration != null) "Duration: ${lastDuration / 60}m ${lastDuration % 60}s"
            else "No calls logged yet"
        // The last-call time is shown as received, with no parsing; null clears the field.
        findViewById<TextView>(R.id.tvLastCallAt).text = lastAt ?: ""

        val container = findViewById<LinearLayout>(R.id.callLogsContainer)
        container.removeAllViews()

        // Newest first: timestamps that are missing or fail to parse sort as 0 and fall to the
        // end, and because the sort is stable they keep their original order among themselves.
        val sorted = logs.sortedByDescending { parseTs(it.createdAt) ?: 0L }

        if (sorted.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No calls logged yet"
                setPadding(0, 8, 0, 8)
            })
            return
        }

        for (log in sorted) {
            val ctx = this
            // A null duration counts as zero, giving "0m 0s"; 75 seconds gives m = 1, s = 15.
            val m = (log.durationSeconds ?: 0) / 60
            val s = (log.durationSeconds ?: 0) % 60
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                setBackgroundColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 6 }
            }
            row.addView(TextView(ctx).apply {
                // A missing direction is shown as "call".
                text = "📞 ${log.direction ?: "call"} · ${m}m ${s}s"
                textSize = 14f
                setTextColor(0xFF132040.toInt())
            })
            row.addView(TextView(ctx).apply {
                // The raw timestamp string is displayed, not the parsed value used for sorting.
                text = log.createdAt ?: ""
                textSize = 12f
                setTextColor(0xFF7A8FB5.toInt())
            })
            container.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = 6 })
        }
    }

    // ─── Call ────────────────────────────────────────────────────

    private fun placeCall(record: FilesSenpRecord) {
        // The record's mobile number is the only number dialed; the alternative mobile is never
        // used here.
        val phoneNumber = record.mobile
        if (phoneNumber.isNullOrBlank()) {
            Toast.makeText(this, "No phone number", Toast.LENGTH_SHORT).show()
            return
        }
        // Without CALL_PHONE the method asks for it and returns; the dial is retried from
        // onRequestPermissionsResult once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE)
            return
        }
        // The contact is stored in CallSession before the dial intent starts, built from the
        // customer name (or "Unknown"), the number and the record's databaseId.
        CallSession.pendingContact = (Contact(
            record.customer ?: "Unknown",
            phoneNumber,
            record.databaseId
        ))
        // ACTION_CALL dials immediately, which is why the runtime permission above must already be
        // held; the number is placed into the tel: URI exactly as stored.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNumber"))
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, since placeCall requests the single CALL_PHONE
        // permission; on a denial nothing happens and the user must tap the call button again.
        if (requestCode == REQUEST_CALL_PERMISSION_CODE &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Re-reads currentRecord rather than a saved argument, so the dial uses whatever
            // record is loaded when the result arrives.
            currentRecord?.let { placeCall(it) }
        }
    }
}
