/*
 * Shows one appointment record loaded from the server. onCreate reads the record id and a bearer
 * token, sets up the views, tabs and call button, and stops with a message in tvLoading if either
 * value is unusable; otherwise loadDetail fetches the record in a coroutine and fills the profile,
 * employment, history, bank and call-log sections. currentRecord is set only after a successful
 * load, and both the call button and databaseId read it, so until then calls are refused with a
 * toast and databaseId is null.
 */
package com.lorvonix.employee

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.lorvonix.employee.network.AppointmentSenpRecord
import com.lorvonix.employee.network.RetrofitClient

import kotlinx.coroutines.launch

class AppointmentSenpDetailActivity : AppointmentDetailActivity() {

    companion object {
        const val EXTRA_RECORD_ID = "appointment_senp_record_id"
    }

    override val requestCallPermissionCode = 2010
    /**
     * Derived from the loaded record, so it stays null until loadDetail succeeds.
     */
    override val databaseId: Int? get() = currentRecord?.databaseId

    /**
     * Zero is the default when the extra is missing; onCreate treats any value of zero or below as
     * invalid and never loads.
     */
    private var recordId: Int = 0
    private var token: String = ""
    private var currentRecord: AppointmentSenpRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_senp_detail)

        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        // The intent's "token" extra wins; without it the saved "api_token" preference is used,
        // and with neither the token becomes an empty string, which the blank check below rejects.
        token = intent.getStringExtra("token")
            ?: getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
                .getString("api_token", "") ?: ""

        // Views are prepared before the id and token checks so that tvLoading exists to show their
        // error text.
        initializeViews()
        setupTabs()
        setupCallButton()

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

    private fun setupCallButton() {
        findViewById<View>(R.id.btnCallNow).setOnClickListener {
            // Copied into a local so the null check smart-casts and the handler keeps using one
            // record even if currentRecord changes meanwhile.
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

            // A missing customer name is passed as "Unknown" so the call still goes ahead.
            makeCall(number, record.customer ?: "Unknown")
        }
    }

    private fun loadDetail() {
        tvLoading.visibility = View.VISIBLE
        tvLoading.text = "Loading..."

        // lifecycleScope cancels the request when the activity is destroyed, so results are not
        // bound into a finished screen.
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getAppointmentSenpDetail(
                    "Bearer $token",
                    recordId
                )

                val record = response.record
                // Both the success flag and a non-null record are needed; a success response
                // without a record falls to the else branch and shows the server message or the
                // default text.
                if (response.success && record != null) {
                    // Stored before binding so the call button works as soon as the data arrives.
                    currentRecord = record
                    bindProfile(record)
                    bindEmployment(record)
                    // orEmpty turns missing lists into empty ones, so each section binds with no
                    // entries instead of null.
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
                    // The profile tab is selected after every successful load, whatever tab was
                    // chosen before.
                    showTab(tabProfile)
                } else {
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = response.message ?: "Failed to load appointment"
                }
            } catch (e: Exception) {
                // Network or parsing failures only change tvLoading; detailContainer keeps
                // whatever visibility it already had.
                tvLoading.visibility = View.VISIBLE
                tvLoading.text = "Error: ${e.message ?: "Unable to load details"}"
            }
        }
    }

    private fun bindProfile(record: AppointmentSenpRecord) {
        // The customer name falls back to "-", while the other fields get a label prefix and pass
        // their value through display.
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
        // With no updater, the line is cleared entirely rather than showing an empty "Updated By"
        // label, and updatedAt is ignored.
        findViewById<TextView>(R.id.tvUpdatedBy).text =
            if (!record.updatedBy.isNullOrBlank()) {
                "Updated By: ${record.updatedBy} at ${display(record.updatedAt)}"
            } else {
                ""
            }
    }

    private fun bindEmployment(record: AppointmentSenpRecord) {
        // Fills the employment and business fields in the same "Label: value" form as bindProfile,
        // each value going through display.
        findViewById<TextView>(R.id.tvOfficeAddress).text = "Office Address: ${display(record.officeAddress)}"
        findViewById<TextView>(R.id.tvBranchAddress).text = "Branch Address: ${display(record.branchAddress)}"
        findViewById<TextView>(R.id.tvIndustry).text = "Industry: ${display(record.industryName)}"
        findViewById<TextView>(R.id.tvBusinessName).text = "Business Name: ${display(record.businessName)}"
        findViewById<TextView>(R.id.tvCompanyType).text = "Company Type: ${display(record.companyType)}"
        findViewById<TextView>(R.id.tvNatureBusiness).text =
            "Nature of Business: ${display(record.natureBusiness)}"
        findViewById<TextView>(R.id.tvIncorporationDate).text =
            "Incorporation Date: ${display(record.incorporationDate)}"
        findViewById<TextView>(R.id.tvVintageYear).text = "Vintage Year: ${display(record.vintageYear)}"
        findViewById<TextView>(R.id.tvFactoryAddress).text =
            "Factory Address: ${display(record.factoryAddress)}"
        findViewById<TextView>(R.id.tvFactoryPincode).text =
            "Factory Pincode: ${display(record.factoryPincode)}"
        findViewById<TextView>(R.id.tvGstNumber).text = "GST Number: ${display(record.gstNumber)}"
        findViewById<TextView>(R.id.tvCompanyPanNumber).text =
            "Company PAN Number: ${display(record.companyPanNumber)}"
        findViewById<TextView>(R.id.tvWebsite).text = "Website: ${display(record.website)}"
        findViewById<TextView>(R.id.tvSegmentType).text = "Segment Type: ${display(record.segmentType)}"
        findViewById<TextView>(R.id.tvRatingType).text = "Rating Type: ${display(record.ratingType)}"
        findViewById<TextView>(R.id.tvRating).text = "Rating: ${display(record.rating)}"
        findViewById<TextView>(R.id.tvBranches).text = "Branches: ${display(record.branches)}"
        findViewById<TextView>(R.id.tvEmployees).text = "Employees: ${display(record.employees)}"
    }

}
