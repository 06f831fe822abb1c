/*
 * Shows one appointment record fetched from the API across six tab panels, and lets the user phone
 * the record's mobile number. onCreate reads the record id from the launching intent and the API
 * token from shared preferences. If both are present it wires the tab buttons, starts loadDetail
 * and hooks up the call button. loadDetail saves the record in currentRecord and hands each part
 * of the response to a bind method, which fills fixed views or rebuilds a container. The call
 * button and the permission callback both go through placeCall, which needs currentRecord from a
 * successful load, so a tap before then does nothing.
 */
package com.lorvonix.employee

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lorvonix.employee.network.AppointmentEduRecord
import com.lorvonix.employee.network.AppointmentStatusEntry
import com.lorvonix.employee.network.BankAccountDetail
import com.lorvonix.employee.network.CallLogEntry
import com.lorvonix.employee.network.RelationBankDetail
import com.lorvonix.employee.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

class AppointmentEduDetailActivity : AppCompatActivity() {

    /**
     * The extra key is public so callers can put the record id into the intent that starts this
     * activity; the request code is private and only used to recognise this activity's own
     * permission result.
     */
    companion object {
        const val EXTRA_RECORD_ID = "record_id"
        /**
         * Passed to requestPermissions in placeCall and checked again in
         * onRequestPermissionsResult to pick out the call permission request.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2014
    }

    /**
     * Stays 0 when the intent has no extra, and onCreate treats any value of 0 or below as
     * missing.
     */
    private var recordId: Int = 0
    private var token: String = ""
    /**
     * Null until loadDetail succeeds, and set only from a response with success true and a
     * non-null record.
     */
    private var currentRecord: AppointmentEduRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_edu_detail)

        // getIntExtra returns the default 0 when the extra is absent, which the check below
        // rejects.
        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        val prefs = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
        // The elvis operator turns a possible null from getString into an empty string, so only
        // isEmpty has to be checked.
        token = prefs.getString("api_token", "") ?: ""

        // On this early return no tab buttons, no call listener and no network request are set up;
        // the screen only shows the message in tvLoading.
        if (recordId <= 0 || token.isEmpty()) {
            findViewById<TextView>(R.id.tvLoading).text = "Missing record or not logged in"
            return
        }

        setupTabs()
        loadDetail()

        // If the record has not loaded yet, or loading failed, currentRecord is null and a tap is
        // ignored without any message.
        findViewById<Button>(R.id.btnCallNow).setOnClickListener {
            currentRecord?.let { placeCall(it) }
        }
    }

    /**
     * Each button passes all six panels plus its own panel to showTab. Until a button is pressed,
     * the panels keep whatever visibility the layout file declares.
     */
    private fun setupTabs() {
        val tabProfile = findViewById<LinearLayout>(R.id.tabProfile)
        val tabEmployment = findViewById<LinearLayout>(R.id.tabEmployment)
        val tabStatus = findViewById<LinearLayout>(R.id.tabStatus)
        val tabBankAccount = findViewById<LinearLayout>(R.id.tabBankAccount)
        val tabRelationBank = findViewById<LinearLayout>(R.id.tabRelationBank)
        val tabCalling = findViewById<LinearLayout>(R.id.tabCalling)

        val btnTabProfile = findViewById<Button>(R.id.btnTabProfile)
        val btnTabEmployment = findViewById<Button>(R.id.btnTabEmployment)
        val btnTabStatus = findViewById<Button>(R.id.btnTabStatus)
        val btnTabBankAccount = findViewById<Button>(R.id.btnTabBankAccount)
        val btnTabRelationBank = findViewById<Button>(R.id.btnTabRelationBank)
        val btnTabCalling = findViewById<Button>(R.id.btnTabCalling)

        btnTabProfile.setOnClickListener {
            showTab(tabProfile, tabEmployment, tabStatus, tabBankAccount, tabRelationBank, tabCalling, tabProfile)
        }
        btnTabEmployment.setOnClickListener {
            showTab(tabProfile, tabEmployment, tabStatus, tabBankAccount, tabRelationBank, tabCalling, tabEmployment)
        }
        btnTabStatus.setOnClickListener {
            showTab(tabProfile, tabEmployment, tabStatus, tabBankAccount, tabRelationBank, tabCalling, tabStatus)
        }
        btnTabBankAccount.setOnClickListener {
            showTab(tabProfile, tabEmployment, tabStatus, tabBankAccount, tabRelationBank, tabCalling, tabBankAccount)
        }
        btnTabRelationBank.setOnClickListener {
            showTab(tabProfile, tabEmployment, tabStatus, tabBankAccount, tabRelationBank, tabCalling, tabRelationBank)
        }
        btnTabCalling.setOnClickListener {
            showTab(tabProfile, tabEmployment, tabStatus, tabBankAccount, tabRelationBank, tabCalling, tabCalling)
        }
    }

    // Shows only the selected tab and hides all others
    private fun showTab(
        tabProfile: LinearLayout,
        tabEmployment: LinearLayout,
        tabStatus: LinearLayout,
        tabBankAccount: LinearLayout,
        tabRelationBank: LinearLayout,
        tabCalling: LinearLayout,
        selected: LinearLayout
    ) {
        // View does not override equals, so this comparison matches only the exact same panel
        // instance.
        tabProfile.visibility = if (selected == tabProfile) android.view.View.VISIBLE else android.view.View.GONE
        tabEmployment.visibility = if (selected == tabEmployment) android.view.View.VISIBLE else android.view.View.GONE
        tabStatus.visibility = if (selected == tabStatus) android.view.View.VISIBLE else android.view.View.GONE
        tabBankAccount.visibility = if (selected == tabBankAccount) android.view.View.VISIBLE else android.view.View.GONE
        tabRelationBank.visibility = if (selected == tabRelationBank) android.view.View.VISIBLE else android.view.View.GONE
        tabCalling.visibility = if (selected == tabCalling) android.view.View.VISIBLE else android.view.View.GONE
    }

    /**
     * Runs the request in lifecycleScope, so the coroutine is cancelled when the activity is
     * destroyed and a late response cannot touch views that are gone. The UI updates below run on
     * the main thread that the scope dispatches to.
     */
    private fun loadDetail() {
        val tvLoading = findViewById<TextView>(R.id.tvLoading)
        val detailContainer = findViewById<LinearLayout>(R.id.detailContainer)

        lifecycleScope.launch {
            try {
                // The token goes in as a bearer Authorization value built from the string read in
                // onCreate.
                val response = RetrofitClient.apiService.getAppointmentEduDetail("Bearer $token", recordId)
                val r = response.record
                // Both conditions count as failure. The server message is shown if there is one,
                // otherwise a fixed fallback, and the detail container stays hidden.
                if (!response.success || r == null) {
                    tvLoading.text = response.message ?: "Failed to load record"
                    return@launch
                }
                // Saved before binding so the call button and a later permission grant can reach
                // the record.
                currentRecord = r

                bindProfileTab(r)
                bindEmploymentTab(r)
                // Each list in the response may be null; replacing it with an empty list lets the
                // bind methods show their empty message instead of handling null.
                bindStatusHistory(response.statusHistory ?: emptyList())
                bindBankAccounts(response.bankAccounts ?: emptyList())
                bindRelationBanks(response.relationBanks ?: emptyList())
                bindLastCall(response.lastCallDurationSeconds, response.lastCallAt)
                bindTimeline(response.callLogs ?: emptyList())

                findViewById<TextView>(R.id.tvCustomer).text = r.customer ?: "Unknown"

                // The loading text is hidden and the details are revealed only after every bind
                // step has finished without throwing.
                tvLoading.visibility = android.view.View.GONE
                detailContainer.visibility = android.view.View.VISIBLE
            } catch (e: Exception) {
                // Any exception from the request or the bind steps lands here and is shown as
                // text. The detail container stays hidden, and currentRecord may already be set if
                // a bind step threw.
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }

    /**
     * Every field is shown with its label, and a null value is shown as a dash, so each line
     * always has text.
     */
    private fun bindProfileTab(r: AppointmentEduRecord) {
        findViewById<TextView>(R.id.tvMobile).text = "Mobile: ${r.mobile ?: "-"}"
        findViewById<TextView>(R.id.tvEmail).text = "Email: ${r.email ?: "-"}"
        findViewById<TextView>(R.id.tvAltMobile).text = "Alternative Mobile: ${r.alternativeMobile ?: "-"}"
        findViewById<TextView>(R.id.tvCompany).text = "Company: ${r.company ?: "-"}"
        findViewById<TextView>(R.id.tvPincode).text = "Pincode: ${r.pincode ?: "-"}"
        findViewById<TextView>(R.id.tvState).text = "State: ${r.state ?: "-"}"
        findViewById<TextView>(R.id.tvLocation).text = "Location: ${r.location ?: "-"}"
        findViewById<TextView>(R.id.tvSubLocation).text = "Sub Location: ${r.subLocation ?: "-"}"
        findViewById<TextView>(R.id.tvNotes).text = "Notes: ${r.notes ?: "-"}"
        findViewById<TextView>(R.id.tvQualification).text = "Qualification: ${r.qualification ?: "-"}"
        findViewById<TextView>(R.id.tvSource).text = "Source: ${r.source ?: "-"}"
        findViewById<TextView>(R.id.tvResidentialAddress).text = "Residential Address: ${r.residentialAddress ?: "-"}"
        findViewById<TextView>(R.id.tvCreatedBy).text = "Created By: ${r.createdBy ?: "-"}"
        
        val tvUpdatedBy = findViewById<TextView>(R.id.tvUpdatedBy)
        // The updated-by line is shown only when updatedBy has non-blank text. A missing updatedAt
        // inside it is shown as a dash, and otherwise the view is removed from the layout with
        // GONE.
        if (!r.updatedBy.isNullOrBlank()) {
            tvUpdatedBy.text = "Updated by ${r.updatedBy} at ${r.updatedAt ?: "-"}"
            tvUpdatedBy.visibility = android.view.View.VISIBLE
        } else {
            tvUpdatedBy.visibility = android.view.View.GONE
        }
    }

    private fun bindEmploymentTab(r: AppointmentEduRecord) {
        findViewById<TextView>(R.id.tvOfficeAddress).text = "Office Address: ${r.officeAddress ?: "-"}"
        findViewById<TextView>(R.id.tvBranchAddress).text = "Branch Address: ${r.branchAddress ?: "-"}"
        findViewById<TextView>(R.id.tvInstitute).text = "Institute: ${r.institute ?: "-"}"
        findViewById<TextView>(R.id.tvNumberOfStudents).text = "Number of Students: ${r.numberOfStudents ?: "-"}"
        findViewById<TextView>(R.id.tvCompanyType).text = "Company Type: ${r.companyType ?: "-"}"
        findViewById<TextView>(R.id.tvStrength).text = "Strength: ${r.strength ?: "-"}"
    }

    /**
     * Builds one white card per account in the order the server sent them, with five labelled rows
     * each.
     */
    private fun bindBankAccounts(accounts: List<BankAccountDetail>) {
        val container = findViewById<LinearLayout>(R.id.bankAccountContainer)
        // Clearing first means a repeated bind replaces the old cards instead of adding more.
        container.removeAllViews()

        if (accounts.isEmpty()) {
            val tv = TextView(this)
            tv.text = "No bank account details found"
            tv.setPadding(0, 8, 0, 8)
            container.addView(tv)
            return
        }

        accounts.forEach { b ->
            val card = LinearLayout(this)
            card.orientation = LinearLayout.VERTICAL
            card.setBackgroundColor(Color.WHITE)
            // setPadding and bottomMargin take raw pixels, so the visual spacing changes with
            // screen density.
            card.setPadding(28, 20, 28, 20)
            val lpCard = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lpCard.bottomMargin = 12
            card.layoutParams = lpCard

            addBankAccountRow(this, card, "Bank Name", b.bankName)
            addBankAccountRow(this, card, "Account Type", b.accountType)
            addBankAccountRow(this, card, "Account Number", b.accountNumber)
            addBankAccountRow(this, card, "Branch Name", b.branchName)
            addBankAccountRow(this, card, "IFSC Code", b.ifscCode)

            container.addView(card)
        }
    }

    /**
     * A null value prints as a dash, so a card always has all five rows even when fields are
     * missing.
     */
    private fun addBankAccountRow(context: AppCompatActivity, parent: LinearLayout, label: String, value: String?) {
        val tv = TextView(context)
        tv.text = "$label: ${value ?: "-"}"
        tv.textSize = 14f
        tv.setPadding(0, 4, 0, 4)
        parent.addView(tv)
    }

    /**
     * Works like bindBankAccounts but builds nine loan rows per card; every value is shown as the
     * server sent it, with no number or date formatting.
     */
    private fun bindRelationBanks(relations: List<RelationBankDetail>) {
        val container = findViewById<LinearLayout>(R.id.relationBankContainer)
        container.removeAllViews()

        if (relations.isEmpty()) {
            val tv = TextView(this)
            tv.text = "No relationship with bank details found"
            tv.setPadding(0, 8, 0, 8)
            container.addView(tv)
            return
        }

        relations.forEach { rb ->
            val card = LinearLayout(this)
            card.orientation = LinearLayout.VERTICAL
            card.setBackgroundColor(Color.WHITE)
            card.setPadding(28, 20, 28, 20)
            val lpCard = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lpCard.bottomMargin = 12
            card.layoutParams = lpCard

            addRelationBankRow(this, card, "Bank Name", rb.bankName)
            addRelationBankRow(this, card, "Loan Type", rb.loanType)
            addRelationBankRow(this, card, "Loan Amount", rb.loanAmount)
            addRelationBankRow(this, card, "ROI", rb.roi)
            addRelationBankRow(this, card, "Tenure", rb.tenure)
            addRelationBankRow(this, card, "EMI", rb.emi)
            addRelationBankRow(this, card, "First EMI Date", rb.firstEmiDate)
            addRelationBankRow(this, card, "Last EMI Date", rb.lastEmiDate)
            addRelationBankRow(this, card, "Loan Account Number", rb.loanAccountNumber)

            container.addView(card)
        }
    }

    /**
     * The same row format as addBankAccountRow: label, colon, then the value or a dash.
     */
    private fun addRelationBankRow(context: AppCompatActivity, parent: LinearLayout, label: String, value: String?) {
        val tv = TextView(context)
        tv.text = "$label: ${value ?: "-"}"
        tv.textSize = 14f
        tv.setPadding(0, 4, 0, 4)
        parent.addView(tv)
    }

    /**
     * Shows one card per status entry in the order received, with no sorting here, unlike
     * bindTimeline.
     */
    private fun bindStatusHistory(history: List<AppointmentStatusEntry>) {
        val container = findViewById<LinearLayout>(R.id.statusHistoryContainer)
        container.removeAllViews()

        if (history.isEmpty()) {
            val tv = TextView(this)
            tv.text = "No appointment status updates yet"
            tv.setPadding(0, 8, 0, 8)
            container.addView(tv)
            return
        }

        history.forEach { entry ->
            val card = LinearLayout(this)
            card.orientation = LinearLayout.VERTICAL
            // The padding and margin here are smaller than on the bank cards, so status cards sit
            // closer together.
            card.setPadding(14, 10, 14, 10)
            card.setBackgroundColor(Color.WHITE)
            val lpCard = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lpCard.bottomMargin = 6
            card.layoutParams = lpCard

            val line1 = TextView(this)
            line1.text = "${entry.status ?: "-"} / ${entry.subStatus ?: "-"}"
            line1.textSize = 14f
            // The ARGB hex literal is too large for Int, so it is a Long and toInt keeps its bit
            // pattern as a color int.
            line1.setTextColor(0xFF3AAA35.toInt())
            card.addView(line1)

            // The bank and product line appears if either part has text; the missing part then
            // shows as a dash, for example bank present and product null gives "bank · -".
            if (!entry.bankName.isNullOrBlank() || !entry.productName.isNullOrBlank()) {
                val productLine = TextView(this)
                productLine.text = "${entry.bankName ?: "-"} · ${entry.productName ?: "-"}"
                productLine.textSize = 13f
                productLine.setTextColor(0xFF4A5A7A.toInt())
                card.addView(productLine)
            }

            // Notes are shown only when non-blank, with no label.
            if (!entry.notes.isNullOrBlank()) {
                val notesLine = TextView(this)
                notesLine.text = entry.notes
                notesLine.textSize = 13f
                notesLine.setTextColor(0xFF132040.toInt())
                card.addView(notesLine)
            }

            val line2 = TextView(this)
            // A null createdAt becomes an empty string, so the line then starts with the spaces
            // and "by".
            line2.text = "${entry.createdAt ?: ""}  by ${entry.createdBy ?: "-"}"
            line2.textSize = 12f
            line2.setTextColor(0xFF7A8FB5.toInt())
            card.addView(line2)

            container.addView(card)
        }
    }

    /**
     * Takes the separate last-call fields from the response, not the call log list, so it can
     * differ from the newest timeline entry.
     */
    private fun bindLastCall(durationSeconds: Int?, lastCallAt: String?) {
        val tvLastCallDuration = findViewById<TextView>(R.id.tvLastCallDuration)
        val tvLastCallAt = findViewById<TextView>(R.id.tvLastCallAt)

        // Only null means no call; a duration of 0 still shows "Duration: 0m 0s".
        if (durationSeconds == null) {
            tvLastCallDuration.text = "No calls logged yet"
            tvLastCallAt.text = ""
            return
        }

        // Integer division and remainder split the seconds; for example 125 gives 2 minutes and 5
        // seconds, shown as "2m 5s".
        val mins = durationSeconds / 60
        val secs = durationSeconds % 60
        tvLastCallDuration.text = "Duration: ${mins}m ${secs}s"
        tvLastCallAt.text = lastCallAt ?: ""
    }

    /**
     * Returns epoch milliseconds, or null for a null, blank or unparseable value. It is used only
     * as the sort key in bindTimeline.
     */
    private fun parseTs(ts: String?): Long? {
        if (ts.isNullOrBlank()) return null
        return try {
            // A new formatter on each call avoids sharing SimpleDateFormat, which is not
            // thread-safe. The pattern uses the device's default time zone.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // A string in a different layout makes parse throw, and the catch turns that into
            // null.
            fmt.parse(ts)?.time
        } catch (e: Exception) { null }
    }

    /**
     * Shows call logs as horizontal cards sorted by parsed createdAt. sortedByDescending is
     * stable, so entries with equal or unparseable timestamps keep their server order.
     */
    private fun bindTimeline(logs: List<CallLogEntry>) {
        val container = findViewById<LinearLayout>(R.id.callLogsContainer)
        container.removeAllViews()
        // Newest calls first; unparseable timestamps sort last
        val sorted = logs.sortedByDescending { parseTs(it.createdAt) ?: 0L }

        if (sorted.isEmpty()) {
            val tv = TextView(this)
            tv.text = "No calls logged yet"
            tv.setPadding(0, 8, 0, 8)
            container.addView(tv)
            return
        }

        sorted.forEach { c ->
            val card = LinearLayout(this)
            card.orientation = LinearLayout.HORIZONTAL
            card.gravity = Gravity.CENTER_VERTICAL
            card.setPadding(14, 10, 14, 10)
            card.setBackgroundColor(Color.WHITE)
            val lpCard = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lpCard.bottomMargin = 6
            card.layoutParams = lpCard

            val texts = LinearLayout(this)
            texts.orientation = LinearLayout.VERTICAL
            // A width of 0 with weight 1 makes the text column take all the card's free horizontal
            // space.
            texts.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

            // A null duration counts as 0 seconds, so such an entry shows "0m 0s".
            val mins = (c.durationSeconds ?: 0) / 60
            val secs = (c.durationSeconds ?: 0) % 60
            // A missing direction shows the word "call" in the header.
            val dir = c.direction ?: "call"
            val dur = "${mins}m ${secs}s"
            val header = TextView(this)
            header.text = "📞 $dir · $dur"
            header.textSize = 14f
            header.setTextColor(0xFF132040.toInt())
            texts.addView(header)

            val timeTv = TextView(this)
            // The raw server timestamp is shown, not the parsed value used for sorting.
            timeTv.text = c.createdAt ?: ""
            timeTv.textSize = 12f
            timeTv.setTextColor(0xFF7A8FB5.toInt())
            texts.addView(timeTv)

            card.addView(texts)
            container.addView(card)
        }
    }

    /**
     * Dials the record's mobile number directly, after checking that the number exists and the
     * CALL_PHONE permission is granted.
     */
    private fun placeCall(record: AppointmentEduRecord) {
        val number = record.mobile
        if (number.isNullOrBlank()) {
            Toast.makeText(this, "No phone number", Toast.LENGTH_SHORT).show()
            return
        }
        // Without the permission, the request is made and the method returns. The call is retried
        // only from onRequestPermissionsResult once the user grants it.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE
            )
            return
        }
        // The customer name, with "Unknown" as fallback, the number and record.databaseId are
        // stored on CallSession.pendingContact before the dialer starts, so they are in place
        // before the activity leaves the foreground.
        CallSession.pendingContact = (
            Contact(
                record.customer ?: "Unknown",
                number,
                record.databaseId
            )
        )
        // ACTION_CALL starts the call at once without a dialer confirmation step, which is why the
        // runtime CALL_PHONE permission is needed.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so index 0 is CALL_PHONE. An empty result array, as
        // when the request is interrupted, is treated as not granted.
        if (requestCode == REQUEST_CALL_PERMISSION_CODE &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // Runs placeCall again with the stored record, which now passes the permission check
            // and starts the call.
            currentRecord?.let { placeCall(it) }
        }
    }
}
