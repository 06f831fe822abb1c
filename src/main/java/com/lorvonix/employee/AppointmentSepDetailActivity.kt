package com.lorvonix.employee

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.lorvonix.employee.network.AppointmentSepRecord
import com.lorvonix.employee.network.AppointmentStatusEntry
import com.lorvonix.employee.network.BankAccountDetail
import com.lorvonix.employee.network.CallLogEntry
import com.lorvonix.employee.network.RelationBankDetail
import com.lorvonix.employee.network.RetrofitClient

import kotlinx.coroutines.launch

/**
 * Shows one SEP appointment record in six tabs (profile, employment with the doctor or CA fields,
 * status, calling, bank account, relation bank) and can place a call to the record's mobile number.
 */
class AppointmentSepDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_RECORD_ID = "record_id"
        private const val REQUEST_CALL_PERMISSION_CODE = 2019
    }

    private lateinit var tvLoading: TextView
    private lateinit var detailContainer: LinearLayout
    private lateinit var tabProfile: LinearLayout
    private lateinit var tabEmployment: LinearLayout
    private lateinit var tabStatus: LinearLayout
    private lateinit var tabCalling: LinearLayout
    private lateinit var tabBankAccount: LinearLayout
    private lateinit var tabRelationBank: LinearLayout
    private lateinit var bankAccountContainer: LinearLayout
    private lateinit var relationBankContainer: LinearLayout
    private lateinit var statusHistoryContainer: LinearLayout
    private lateinit var callLogsContainer: LinearLayout
    private lateinit var tvLastCallDuration: TextView
    private lateinit var tvLastCallAt: TextView

    private var recordId: Int = 0
    private var token: String = ""
    private var currentRecord: AppointmentSepRecord? = null
    private var pendingCallNumber: String? = null
    private var pendingCallName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_sep_detail)

        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        // The list adapter passes only the id, so the token comes from the stored "api_token"; a
        // missing value becomes "", which the blank check below rejects.
        token = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE).getString("api_token", "") ?: ""

        // Views and listeners are wired before the checks below return early, so the call button
        // still works on an invalid screen and just reports that details are not loaded.
        initializeViews()
        setupTabs()
        setupCallButton()

        // getIntExtra returns 0 when the extra is missing, so a missing ID and a non-positive ID
        // both stop here.
        if (recordId <= 0) {
            tvLoading.text = "Invalid appointment ID"
            return
        }

        if (token.isBlank()) {
            tvLoading.text = "Not logged in. Please log in again."
            return
        }

        loadDetail()
    }

    private fun initializeViews() {
        tvLoading = findViewById(R.id.tvLoading)
        detailContainer = findViewById(R.id.detailContainer)
        tabProfile = findViewById(R.id.tabProfile)
        tabEmployment = findViewById(R.id.tabEmployment)
        tabStatus = findViewById(R.id.tabStatus)
        tabCalling = findViewById(R.id.tabCalling)
        tabBankAccount = findViewById(R.id.tabBankAccount)
        tabRelationBank = findViewById(R.id.tabRelationBank)
        bankAccountContainer = findViewById(R.id.bankAccountContainer)
        relationBankContainer = findViewById(R.id.relationBankContainer)
        statusHistoryContainer = findViewById(R.id.statusHistoryContainer)
        callLogsContainer = findViewById(R.id.callLogsContainer)
        tvLastCallDuration = findViewById(R.id.tvLastCallDuration)
        tvLastCallAt = findViewById(R.id.tvLastCallAt)
    }

    private fun setupTabs() {
        findViewById<View>(R.id.btnTabProfile).setOnClickListener { showTab(tabProfile) }
        findViewById<View>(R.id.btnTabEmployment).setOnClickListener { showTab(tabEmployment) }
        findViewById<View>(R.id.btnTabStatus).setOnClickListener { showTab(tabStatus) }
        findViewById<View>(R.id.btnTabCalling).setOnClickListener { showTab(tabCalling) }
        findViewById<View>(R.id.btnTabBankAccount).setOnClickListener { showTab(tabBankAccount) }
        findViewById<View>(R.id.btnTabRelationBank).setOnClickListener { showTab(tabRelationBank) }
    }

    /**
     * Every tab is hidden first, so exactly one is visible. A new tab must be added to this list
     * or it will stay on screen next to the others.
     */
    private fun showTab(tabToShow: View) {
        tabProfile.visibility = View.GONE
        tabEmployment.visibility = View.GONE
        tabStatus.visibility = View.GONE
        tabBankAccount.visibility = View.GONE
        tabRelationBank.visibility = View.GONE
        tabCalling.visibility = View.GONE
        tabToShow.visibility = View.VISIBLE
    }

    private fun setupCallButton() {
        findViewById<View>(R.id.btnCallNow).setOnClickListener {
            val record = currentRecord
            if (record == null) {
                Toast.makeText(this, "Customer details are not loaded yet.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val number = record.mobile
            if (number.isNullOrBlank()) {
                Toast.makeText(this, "No phone number available.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // A missing customer name is passed as "Unknown". The number is already known to be
            // non-blank here.
            makeCall(number, record.customer ?: "Unknown")
        }
    }

    private fun loadDetail() {
        tvLoading.visibility = View.VISIBLE
        tvLoading.text = "Loading..."

        // lifecycleScope ties the request to this activity, so it is cancelled on destroy and its
        // view updates run on the main thread.
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getAppointmentSepDetail(
                    "Bearer $token",
                    recordId
                )

                // Copying record into a local val lets the null check smart-cast it for the binds
                // below.
                val record = response.record
                if (response.success && record != null) {
                    // currentRecord is set only after a successful response. The call button and
                    // makeCall depend on it being non-null.
                    currentRecord = record
                    bindProfile(record)
                    bindEmployment(record)
                    // Missing lists are bound as empty, so each section shows its "not found"
                    // message instead of staying blank.
                    bindStatusHistory(response.statusHistory.orEmpty())
                    bindBankAccounts(response.bankAccounts.orEmpty())
                    bindRelationBanks(response.relationBanks.orEmpty())
                    bindCallLogs(
                        logs = response.callLogs.orEmpty(),
                        lastDuration = response.lastCallDurationSeconds,
                        lastAt = response.lastCallAt
                    )

                    tvLoading.visibility = View.GONE
                    detailContainer.visibility = View.VISIBLE
                    // After a load, the profile tab is the one shown first.
                    showTab(tabProfile)
                } else {
                    // tvLoading is reused as the error line. detailContainer stays hidden on
                    // failure.
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = response.message ?: "Failed to load appointment"
                }
            } catch (e: Exception) {
                tvLoading.visibility = View.VISIBLE
                tvLoading.text = "Error: ${e.message ?: "Unable to load details"}"
            }
        }
    }

    private fun bindProfile(record: AppointmentSepRecord) {
        findViewById<TextView>(R.id.tvCustomer).text = record.customer ?: "-"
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
        findViewById<TextView>(R.id.tvResidentialAddress).text =
            "Residential Address: ${display(record.residentialAddress)}"
        findViewById<TextView>(R.id.tvCreatedBy).text = "Created By: ${display(record.createdBy)}"
        // When updatedBy is blank the line is emptied rather than showing "-".
        findViewById<TextView>(R.id.tvUpdatedBy).text =
            if (!record.updatedBy.isNullOrBlank()) {
                "Updated By: ${record.updatedBy} at ${display(record.updatedAt)}"
            } else {
                ""
            }
    }

    private fun bindEmployment(record: AppointmentSepRecord) {
        // Only the two type codes are recognised; any other value shows "-" and no detail rows.
        val typeOfProfessional = when (record.typeProfessional) {
            "doctor-prof" -> "Doctor"
            "ca-prof" -> "CA"
            else -> "-"
        }
        findViewById<TextView>(R.id.tvTypeProfessional).text = "Type of Professional: $typeOfProfessional"

        val container = findViewById<LinearLayout>(R.id.employmentFieldsContainer)
        container.removeAllViews()
        when (record.typeProfessional) {
            "doctor-prof" -> {
                addHistoryText(container, "Office Address", record.doctorOfficeAddress)
                addHistoryText(container, "Branch Address", record.doctorBranchAddress)
                addHistoryText(container, "Qualification", record.doctorQualification)
                addHistoryText(container, "Year Of Pass", record.doctorYearOfPass)
                addHistoryText(container, "Specialisation", record.doctorSpecialisation)
                addHistoryText(container, "University", record.doctorUniversity)
            }
            "ca-prof" -> {
                addHistoryText(container, "Office Address", record.caOfficeAddress)
                addHistoryText(container, "Branch Address", record.caBranchAddress)
                addHistoryText(container, "Firm Name", record.firmName)
                addHistoryText(container, "Year Of Pass", record.caYearOfPass)
                addHistoryText(container, "CA Number", record.caNumber)
            }
        }
    }

    private fun bindBankAccounts(list: List<BankAccountDetail>) {
        // Clearing first means binding twice replaces the cards instead of adding duplicates.
        bankAccountContainer.removeAllViews()

        if (list.isEmpty()) {
            val empty = TextView(this)
            empty.text = "No bank account details found"
            empty.textSize = 14f
            // setPadding takes raw pixels, while textSize is in sp, so the spacing does not scale
            // with screen density.
            empty.setPadding(14, 14, 14, 14)
            bankAccountContainer.addView(empty)
            return
        }

        list.forEach { item ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(android.graphics.Color.WHITE)
                setPadding(14, 14, 14, 14)
            }

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // A 10 px bottom margin separates each card from the next one.
                setMargins(0, 0, 0, 10)
            }

            addHistoryText(card, "Bank Name", item.bankName)
            addHistoryText(card, "Account Type", item.accountType)
            addHistoryText(card, "Account Number", item.accountNumber)
            addHistoryText(card, "Branch Name", item.branchName)
            addHistoryText(card, "IFSC Code", item.ifscCode)

            bankAccountContainer.addView(card, params)
        }
    }

    private fun bindRelationBanks(list: List<RelationBankDetail>) {
        // Cleared before binding, for the same reason as the bank account list.
        relationBankContainer.removeAllViews()

        if (list.isEmpty()) {
            val empty = TextView(this)
            empty.text = "No relationship with bank details found"
            empty.textSize = 14f
            empty.setPadding(14, 14, 14, 14)
            relationBankContainer.addView(empty)
            return
        }

        list.forEach { item ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(android.graphics.Color.WHITE)
                setPadding(14, 14, 14, 14)
            }

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 10)
            }

            addHistoryText(card, "Bank Name", item.bankName)
            addHistoryText(card, "Loan Type", item.loanType)
            addHistoryText(card, "Loan Amount", item.loanAmount)
            addHistoryText(card, "ROI", item.roi)
            addHistoryText(card, "Tenure", item.tenure)
            addHistoryText(card, "EMI", item.emi)
            addHistoryText(card, "First EMI Date", item.firstEmiDate)
            addHistoryText(card, "Last EMI Date", item.lastEmiDate)
            addHistoryText(card, "Loan Account Number", item.loanAccountNumber)

            relationBankContainer.addView(card, params)
        }
    }

    private fun bindStatusHistory(history: List<AppointmentStatusEntry>) {
        // Cleared before binding, for the same reason as the bank account list.
        statusHistoryContainer.removeAllViews()

        if (history.isEmpty()) {
            val empty = TextView(this)
            empty.text = "No appointment status history found."
            empty.textSize = 14f
            empty.setPadding(14, 14, 14, 14)
            statusHistoryContainer.addView(empty)
            return
        }

        history.forEach { item ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 14, 14, 14)
                setBackgroundColor(android.graphics.Color.WHITE)
            }

            // The status is the bold heading of each card. The remaining fields follow as plain
            // label lines.
            val title = TextView(this).apply {
                text = "Status: ${display(item.status)}"
                textSize = 15f
                setTypeface(null, android.graphics.Typeface.BOLD)
            }
            card.addView(title)

            addHistoryText(card, "Bank", item.bankName)
            addHistoryText(card, "Product", item.productName)
            addHistoryText(card, "Sub Status", item.subStatus)
            addHistoryText(card, "Notes", item.notes)
            addHistoryText(card, "Created By", item.createdBy)
            addHistoryText(card, "Date", item.createdAt)

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 10)
            }
            statusHistoryContainer.addView(card, params)
        }
    }

    private fun bindCallLogs(logs: List<CallLogEntry>, lastDuration: Int?, lastAt: String?) {
        // A null duration shows "-", while 0 shows "0 sec", so "no data" and a zero-length call
        // look different.
        tvLastCallDuration.text = "Duration: ${if (lastDuration != null) formatDuration(lastDuration) else "-"}"
        tvLastCallAt.text = "Date: ${if (!lastAt.isNullOrBlank()) lastAt else "-"}"

        // Cleared before binding, so reloading replaces the call cards instead of appending to
        // them.
        callLogsContainer.removeAllViews()
        if (logs.isEmpty()) {
            val empty = TextView(this)
            empty.text = "No call logs found."
            empty.textSize = 14f
            empty.setPadding(14, 14, 14, 14)
            callLogsContainer.addView(empty)
            return
        }

        logs.forEach { call ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 14, 14, 14)
                setBackgroundColor(android.graphics.Color.WHITE)
            }

            val line1 = TextView(this).apply {
                text = "Contact: ${display(call.contactNumber)}"
                textSize = 14f
            }
            card.addView(line1)

            val line2 = TextView(this).apply {
                text = "Direction: ${display(call.direction)}"
                textSize = 14f
            }
            card.addView(line2)

            val line3 = TextView(this).apply {
                // formatDuration turns a null or non-positive duration into "0 sec".
                text = "Duration: ${formatDuration(call.durationSeconds)}"
                textSize = 14f
            }
            card.addView(line3)

            val line4 = TextView(this).apply {
                text = "Date: ${display(call.createdAt)}"
                textSize = 12f
                // The date line is smaller and greyed so it reads as secondary to the call details
                // above it.
                setTextColor(android.graphics.Color.rgb(122, 143, 181))
            }
            card.addView(line4)

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 10)
            }

            callLogsContainer.addView(card, params)
        }
    }

    /**
     * Null, zero and negative values all give "0 sec". For example, 125 gives "2 min 5 sec", 60
     * gives "1 min 0 sec" and 45 gives "45 sec".
     */
    private fun formatDuration(seconds: Int?): String {
        if (seconds == null || seconds <= 0) return "0 sec"
        val min = seconds / 60
        val sec = seconds % 60
        return if (min > 0) "$min min $sec sec" else "$sec sec"
    }

    /**
     * Null, empty and whitespace-only values all show as "-".
     */
    private fun display(value: String?): String = if (value.isNullOrBlank()) "-" else value

    /**
     * Adds one "Label: value" line to a card, using "-" for a missing value. Every card builder
     * here shares it.
     */
    private fun addHistoryText(parent: LinearLayout, label: String, value: String?) {
        val tv = TextView(this)
        tv.text = "$label: ${display(value)}"
        tv.textSize = 14f
        tv.setPadding(0, 5, 0, 5)
        parent.addView(tv)
    }

    /**
     * Without CALL_PHONE, the number and name are parked and the call resumes in
     * onRequestPermissionsResult. Nothing is dialled on this pass.
     */
    private fun makeCall(number: String, name: String) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            pendingCallNumber = number
            pendingCallName = name
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE)
            return
        }

        // The contact is stored before the dialer starts. databaseId is null if no record has
        // loaded yet.
        CallSession.pendingContact = Contact(
            name,
            number,
            currentRecord?.databaseId
        )
        // The number is placed after "tel:" exactly as received from the record, with no
        // reformatting.
        val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
        startActivity(callIntent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Other request codes fall through to super only.
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            // An empty grantResults array counts as denied. Only index 0 is read because only
            // CALL_PHONE is requested.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            val number = pendingCallNumber
            val name = pendingCallName
            // The pending values are cleared before the outcome is checked, so a later grant can
            // never dial a stale number.
            pendingCallNumber = null
            pendingCallName = null

            if (granted && !number.isNullOrBlank()) {
                // makeCall checks the permission again. Since it is now granted, this goes
                // straight to the dialer and does not loop.
                makeCall(number, name ?: "Unknown")
            } else {
                Toast.makeText(this, "Call permission is required to place calls.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
