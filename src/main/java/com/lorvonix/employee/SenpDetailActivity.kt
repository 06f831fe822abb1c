/*
 * Loads one SENP record by id with the saved token, fills the profile, employment, call history
 * and bank sections of a detail screen, and then lets the user dial the record's mobile number.
 * onCreate validates the id and token, wires the tabs and starts loadDetail. loadDetail stores the
 * record in currentRecord and the calling option lists in fields inherited from
 * DatabaseDetailActivity. The call button, the permission callback and currentCallingStatus all
 * read currentRecord, so none of them does anything useful until a load has succeeded. Placing a
 * call checks the CALL_PHONE permission and records the contact in CallSession before starting the
 * dialer.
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
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lorvonix.employee.network.RetrofitClient
import com.lorvonix.employee.network.SenpRecord
import kotlinx.coroutines.launch

/**
 * Detail screen for one SENP record: Profile, Employment (business), Calling, Bank Account and
 * Relation Bank tabs, a "Call Now" button, and the calling status update. Expects "record_id".
 */
class SenpDetailActivity : DatabaseDetailActivity() {

    companion object {
        const val EXTRA_RECORD_ID = "record_id"
        /**
         * Identifies this screen's CALL_PHONE request when its result comes back in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2003
    }

    /**
     * Null until loadDetail succeeds, and it follows currentRecord whenever that field is
     * replaced.
     */
    override val currentCallingStatus: String? get() = currentRecord?.callingStatus

    /**
     * Written only by a successful loadDetail and never reset to null in this class, so once a
     * load succeeds it holds the latest record.
     */
    private var currentRecord: SenpRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_senp_detail)

        // A missing extra gives 0, which the check below rejects along with any negative id.
        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        token = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
            .getString("api_token", "") ?: ""

        // Without a record id or token, nothing else is wired up. The tabs and the call button
        // stay inactive and no request is made.
        if (recordId <= 0 || token.isEmpty()) {
            findViewById<TextView>(R.id.tvLoading).text = "Missing record or not logged in"
            return
        }

        // The tabs are wired before the request starts, and loadDetail fills them in when the
        // reply arrives.
        setupTabs()
        loadDetail()

        // Does nothing until loadDetail has stored a record.
        findViewById<Button>(R.id.btnCallNow).setOnClickListener {
            currentRecord?.let { placeCall(it) }
        }
    }

    /**
     * Runs on lifecycleScope, so the request is cancelled if the activity is destroyed. Network
     * and parsing errors are shown in the loading text instead of crashing.
     */
    override fun loadDetail() {
        // Looked up before launching so the coroutine updates the same views on success or
        // failure.
        val tvLoading = findViewById<TextView>(R.id.tvLoading)
        val container = findViewById<LinearLayout>(R.id.detailContainer)

        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getSenpDetail("Bearer $token", recordId)
                // A successful response without a record is treated as a failure. The detail
                // container stays hidden and the loading text shows the message.
                if (response.success && response.record != null) {
                    // Stored first so that currentCallingStatus and the call button read this
                    // record from here on.
                    currentRecord = response.record
                    // Missing option lists become empty lists, so the dialog's spinners can be
                    // built even when the server omits them.
                    statusOptions = response.callingStatusOptions ?: emptyList()
                    subStatusOptions = response.callingSubStatusOptions ?: emptyList()
                    typeLoanOptions = response.callingTypeLoanOptions ?: emptyList()
                    bankOptions = response.callingBankOptions ?: emptyList()

                    bindProfileTab(response.record)
                    bindEmploymentTab(response.record)
                    // The duration and time are passed on as the server sent them, possibly null.
                    bindLastCall(response.lastCallDurationSeconds, response.lastCallAt)
                    // Call logs and calling history go into one timeline. A missing list of either
                    // kind becomes an empty list rather than null.
                    bindTimeline(response.callLogs ?: emptyList(), response.callingHistory ?: emptyList())
                    // Bank accounts and relation banks feed their own tabs, each with an empty
                    // list as the fallback.
                    bindBankAccounts(response.bankAccounts ?: emptyList())
                    bindRelationBanks(response.relationBanks ?: emptyList())

                    // The header falls back to Unknown, the same name placeCall uses for a contact
                    // without a customer.
                    findViewById<TextView>(R.id.tvCustomer).text = response.record.customer ?: "Unknown"
                    tvLoading.visibility = View.GONE
                    container.visibility = View.VISIBLE
                } else {
                    tvLoading.text = response.message ?: "Failed to load record"
                }
            } catch (e: Exception) {
                // Any exception from the request or from the binding steps lands here, and the
                // detail container stays hidden because it is made visible only at the end of the
                // success path.
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }

    private fun bindProfileTab(record: SenpRecord) {
        // Every null field is shown as a dash. An empty string is shown as it is, after the label.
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

    private fun bindEmploymentTab(record: SenpRecord) {
        // Same dash rule as the profile tab, applied to the business fields.
        findViewById<TextView>(R.id.tvOfficeAddress).text = "Office Address: ${record.officeAddress ?: "-"}"
        findViewById<TextView>(R.id.tvBranchAddress).text = "Branch Address: ${record.branchAddress ?: "-"}"
        findViewById<TextView>(R.id.tvIndustryName).text = "Industry: ${record.industryName ?: "-"}"
        findViewById<TextView>(R.id.tvBusinessName).text = "Business Type: ${record.businessName ?: "-"}"
        findViewById<TextView>(R.id.tvCompanyType).text = "Company Type: ${record.companyType ?: "-"}"
        findViewById<TextView>(R.id.tvNatureBusiness).text = "Nature of Business: ${record.natureBusiness ?: "-"}"
        findViewById<TextView>(R.id.tvIncorporationDate).text = "Incorporation Date: ${record.incorporationDate ?: "-"}"
        findViewById<TextView>(R.id.tvVintageYear).text = "Vintage Year: ${record.vintageYear ?: "-"}"
        findViewById<TextView>(R.id.tvFactoryAddress).text = "Factory Address: ${record.factoryAddress ?: "-"}"
        findViewById<TextView>(R.id.tvFactoryPincode).text = "Factory Pincode: ${record.factoryPincode ?: "-"}"
        findViewById<TextView>(R.id.tvGstNumber).text = "GST Number: ${record.gstNumber ?: "-"}"
        findViewById<TextView>(R.id.tvCompanyPanNumber).text = "Company PAN: ${record.companyPanNumber ?: "-"}"
        findViewById<TextView>(R.id.tvWebsite).text = "Website: ${record.website ?: "-"}"
        findViewById<TextView>(R.id.tvSegmentType).text = "Segment Type: ${record.segmentType ?: "-"}"
        findViewById<TextView>(R.id.tvRatingType).text = "Rating Type: ${record.ratingType ?: "-"}"
        findViewById<TextView>(R.id.tvRatingName).text = "Rating: ${record.ratingName ?: "-"}"
        findViewById<TextView>(R.id.tvBranches).text = "Branches: ${record.branches ?: "-"}"
        findViewById<TextView>(R.id.tvEmployees).text = "Employees: ${record.employees ?: "-"}"
    }

    /**
     * A blank or missing mobile number stops here before any permission is requested.
     */
    private fun placeCall(record: SenpRecord) {
        // Only the mobile field is dialled. alternativeMobile is not used here.
        val number = record.mobile
        if (number.isNullOrBlank()) {
            Toast.makeText(this, "No phone number", Toast.LENGTH_SHORT).show()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Returns without calling. The call is retried from onRequestPermissionsResult once
            // permission is granted.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CALL_PHONE),
                REQUEST_CALL_PERMISSION_CODE
            )
            return
        }
        // The pending contact is set before ACTION_CALL starts, so it already holds this customer,
        // number and record id when the dialer takes over.
        CallSession.pendingContact = (
            Contact(record.customer ?: "Unknown", number, record.id)
        )
        // The number goes into the tel: URI as stored, with no reformatting.
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The base handling runs first, and only this screen's request code is acted on below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            // grantResults is empty when the permission request is interrupted, so that case is
            // treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Dials from currentRecord rather than the record that requested permission. A
                // grant before the detail has loaded places no call.
                currentRecord?.let { placeCall(it) }
            }
        }
    }
}
