/*
 * Shows one partner record fetched from the API across four tabbed panels, and lets the user phone
 * the record's mobile number. onCreate reads the record id from the intent and the token from
 * shared preferences. If either is missing it stops with a message; otherwise it wires up the tabs
 * and starts loadDetail. A successful load stores the record in currentRecord and fills every
 * panel through the bind methods. The call button and the permission callback both read
 * currentRecord, so calling does nothing until that load has succeeded.
 */
package com.lorvonix.employee

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.lorvonix.employee.network.PartnerCallingHistoryEntry
import com.lorvonix.employee.network.PartnerDetailRecord
import com.lorvonix.employee.network.RetrofitClient

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutines are launched on lifecycleScope, so they are cancelled with the activity and resume on
 * the main thread, where view updates are allowed.
 */
class PartnerDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Callers must put a positive id under this key; an absent extra reads as 0, which
         * onCreate rejects.
         */
        const val EXTRA_RECORD_ID = "partner_record_id"
        /**
         * Matched in onRequestPermissionsResult to recognise the answer to the CALL_PHONE request
         * made in placeCall.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2021
    }

    private var recordId: Int = 0
    private var token: String = ""
    /**
     * Stays null until loadDetail succeeds; both paths into placeCall skip the call while it is
     * null.
     */
    private var currentRecord: PartnerDetailRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner_detail)

        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)

        val prefs = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
        // getString is declared to return a nullable String, so the elvis operator turns a null
        // into an empty token, which counts as not logged in.
        token = prefs.getString("api_token", "") ?: ""

        // The early return skips the tabs, the load and the call-button listener, leaving only the
        // loading text with this message.
        if (recordId <= 0 || token.isEmpty()) {
            findViewById<TextView>(R.id.tvLoading).text = "Missing record or not logged in"
            return
        }

        setupTabs()
        loadDetail()

        findViewById<Button>(R.id.btnCallNow).setOnClickListener {
            currentRecord?.let { placeCall(it) }
        }
    }

    private fun setupTabs() {
        val profile = findViewById<LinearLayout>(R.id.tabProfile)
        val banking = findViewById<LinearLayout>(R.id.tabBanking)
        val references = findViewById<LinearLayout>(R.id.tabReferences)
        val calling = findViewById<LinearLayout>(R.id.tabCalling)

        val btnProfile = findViewById<Button>(R.id.btnTabProfile)
        val btnBanking = findViewById<Button>(R.id.btnTabBanking)
        val btnReferences = findViewById<Button>(R.id.btnTabReferences)
        val btnCalling = findViewById<Button>(R.id.btnTabCalling)

        btnProfile.setOnClickListener { showTab(profile, banking, references, calling, profile) }
        btnBanking.setOnClickListener { showTab(profile, banking, references, calling, banking) }
        btnReferences.setOnClickListener { showTab(profile, banking, references, calling, references) }
        btnCalling.setOnClickListener { showTab(profile, banking, references, calling, calling) }
    }

    /**
     * Uses identity (===), so exactly one panel becomes visible when show is one of the four;
     * every other panel is set to GONE.
     */
    private fun showTab(
        profile: LinearLayout,
        banking: LinearLayout,
        references: LinearLayout,
        calling: LinearLayout,
        show: LinearLayout
    ) {
        profile.visibility = if (show === profile) View.VISIBLE else View.GONE
        banking.visibility = if (show === banking) View.VISIBLE else View.GONE
        references.visibility = if (show === references) View.VISIBLE else View.GONE
        calling.visibility = if (show === calling) View.VISIBLE else View.GONE
    }

    private fun loadDetail() {
        val loading = findViewById<TextView>(R.id.tvLoading)
        val container = findViewById<LinearLayout>(R.id.detailContainer)

        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getPartnerDetail("Bearer $token", recordId)
                val record = response.record

                // Both the success flag and a non-null record are required; otherwise the server
                // message, or a fallback, replaces the loading text.
                if (response.success && record != null) {
                    currentRecord = record

                    bindProfile(record)
                    bindBanking(record)
                    bindReferences(record)
                    // A null history is bound as an empty list, which shows the "No calling
                    // records found" line.
                    bindCallingHistory(response.callingHistory ?: emptyList())

                    // Example: firstName "Asha" and lastName null give "Asha ", trimmed to "Asha";
                    // both null give " ", which trims to blank and shows "Unknown".
                    findViewById<TextView>(R.id.tvName).text =
                        "${record.firstName ?: ""} ${record.lastName ?: ""}".trim().ifBlank { "Unknown" }

                    loading.visibility = View.GONE
                    container.visibility = View.VISIBLE
                } else {
                    loading.text = response.message ?: "Failed to load record"
                }
            } catch (e: Exception) {
                loading.text = "Error: ${e.message}"
            }
        }
    }

    /**
     * Null, empty and whitespace-only values all show as "-"; anything else is returned unchanged.
     */
    private fun display(value: String?): String = if (value.isNullOrBlank()) "-" else value

    private fun loadImageInto(imageView: ImageView, url: String) {
        lifecycleScope.launch {
            try {
                // The network read and decode run on the IO dispatcher, and the bitmap comes back
                // to the main thread for setImageBitmap.
                val bitmap = withContext(Dispatchers.IO) {
                    // use closes the stream even if decoding throws.
                    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                }
                imageView.setImageBitmap(bitmap)
            } catch (e: Exception) {
                // keep placeholder on failure
            }
        }
    }

    private fun bindProfile(record: PartnerDetailRecord) {
        // A null or blank photo URL skips loading, leaving the view as the layout defines it.
        record.photoUrl?.let { if (it.isNotBlank()) loadImageInto(findViewById(R.id.ivPhoto), it) }

        findViewById<TextView>(R.id.tvAliasName).text = "Alias: ${display(record.aliasName)}"
        findViewById<TextView>(R.id.tvEmail).text = "Email: ${display(record.email)}"
        findViewById<TextView>(R.id.tvMobile).text = "Mobile: ${display(record.mobile)}"
        findViewById<TextView>(R.id.tvAltMobile).text = "Alternative Mobile: ${display(record.alternativeMobile)}"
        findViewById<TextView>(R.id.tvBirthDate).text = "Date of Birth: ${display(record.birthDate)}"
        findViewById<TextView>(R.id.tvPartnerType).text = "Partner Type: ${display(record.partnerType)}"
        findViewById<TextView>(R.id.tvBranchState).text = "Branch State: ${display(record.branchState)}"
        findViewById<TextView>(R.id.tvBranchLocation).text = "Branch Location: ${display(record.branchLocation)}"
        findViewById<TextView>(R.id.tvOfficeAddress).text = "Office Address: ${display(record.officeAddress)}"
        findViewById<TextView>(R.id.tvResidentialAddress).text = "Residential Address: ${display(record.residentialAddress)}"
        findViewById<TextView>(R.id.tvCreatedBy).text = "Created / Moved By: ${display(record.createdBy)}"
    }

    private fun bindBanking(record: PartnerDetailRecord) {
        findViewById<TextView>(R.id.tvAadhaarNumber).text = "Aadhaar Number: ${display(record.aadhaarNumber)}"
        findViewById<TextView>(R.id.tvPanNumber).text = "PAN Number: ${display(record.panNumber)}"
        findViewById<TextView>(R.id.tvAccountNumber).text = "Account Number: ${display(record.accountNumber)}"
        findViewById<TextView>(R.id.tvIfscCode).text = "IFSC Code: ${display(record.ifscCode)}"
        findViewById<TextView>(R.id.tvBankName).text = "Bank Name: ${display(record.bankName)}"
        findViewById<TextView>(R.id.tvAccountType).text = "Account Type: ${display(record.accountType)}"

        val panImage = findViewById<ImageView>(R.id.ivPanImage)
        record.panImageUrl?.let {
            // An image view is made visible only when its URL is non-blank; otherwise its
            // visibility is left as the layout sets it.
            if (it.isNotBlank()) { panImage.visibility = View.VISIBLE; loadImageInto(panImage, it) }
        }
        val aadhaarImage = findViewById<ImageView>(R.id.ivAadhaarImage)
        record.aadhaarImageUrl?.let {
            if (it.isNotBlank()) { aadhaarImage.visibility = View.VISIBLE; loadImageInto(aadhaarImage, it) }
        }
        val bankProofImage = findViewById<ImageView>(R.id.ivBankProofImage)
        record.bankProofImageUrl?.let {
            if (it.isNotBlank()) { bankProofImage.visibility = View.VISIBLE; loadImageInto(bankProofImage, it) }
        }
    }

    private fun bindReferences(record: PartnerDetailRecord) {
        findViewById<TextView>(R.id.tvRefName1).text = "Name: ${display(record.refName1)}"
        findViewById<TextView>(R.id.tvRefRelation1).text = "Relation: ${display(record.refRelation1)}"
        findViewById<TextView>(R.id.tvRefMobile1).text = "Mobile: ${display(record.refMobile1)}"
        findViewById<TextView>(R.id.tvRefAddress1).text = "Address: ${display(record.refAddress1)}"

        findViewById<TextView>(R.id.tvRefName2).text = "Name: ${display(record.refName2)}"
        findViewById<TextView>(R.id.tvRefRelation2).text = "Relation: ${display(record.refRelation2)}"
        findViewById<TextView>(R.id.tvRefMobile2).text = "Mobile: ${display(record.refMobile2)}"
        findViewById<TextView>(R.id.tvRefAddress2).text = "Address: ${display(record.refAddress2)}"
    }

    private fun bindCallingHistory(history: List<PartnerCallingHistoryEntry>) {
        val container = findViewById<LinearLayout>(R.id.callingHistoryContainer)
        // Clearing first means binding again replaces the rows instead of adding duplicates.
        container.removeAllViews()

        if (history.isEmpty()) {
            val empty = TextView(this).apply {
                text = "No calling records found"
                setPadding(0, 8, 0, 8)
            }
            container.addView(empty)
            return
        }

        // Each entry becomes one vertical card: status and sub-status, an optional follow-up line,
        // optional notes, then the timestamp and caller.
        for (entry in history) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // setPadding and bottomMargin take raw pixels, not dp.
                setPadding(14, 10, 14, 10)
                // The ARGB literal is a Long because it exceeds Int range, so toInt() is needed;
                // here it gives opaque white.
                setBackgroundColor(0xFFFFFFFF.toInt())
                val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                lp.bottomMargin = 6
                layoutParams = lp
            }

            row.addView(TextView(this).apply {
                text = "${display(entry.callingStatus)} / ${display(entry.callingSubStatus)}"
                textSize = 14f
                setTextColor(0xFF3AAA35.toInt())
            })

            // A null or blank follow-up date adds no line at all.
            entry.followUpDate?.takeIf { it.isNotBlank() }?.let {
                row.addView(TextView(this).apply {
                    text = "Follow up: $it"
                    textSize = 13f
                    setTextColor(0xFF4A5A7A.toInt())
                })
            }

            entry.notes?.takeIf { it.isNotBlank() }?.let {
                row.addView(TextView(this).apply {
                    text = it
                    textSize = 13f
                })
            }

            row.addView(TextView(this).apply {
                // A null createdAt becomes an empty string rather than "-", so the line then
                // begins with "  by".
                text = "${entry.createdAt ?: ""}  by ${display(entry.calledBy)}"
                textSize = 12f
                setTextColor(0xFF7A8FB5.toInt())
            })

            container.addView(row)
        }
    }

    private fun placeCall(record: PartnerDetailRecord) {
        // Only the primary mobile is dialled; the alternative number is never used here.
        val number = record.mobile
        if (number.isNullOrBlank()) {
            Toast.makeText(this, "No phone number", Toast.LENGTH_SHORT).show()
            return
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The call is not placed now; if the user grants permission,
            // onRequestPermissionsResult calls placeCall again.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE)
            return
        }

        // Uses the same name rule as the header in loadDetail, falling back to "Unknown" when both
        // name parts are blank.
        val name = "${record.firstName ?: ""} ${record.lastName ?: ""}".trim().ifBlank { "Unknown" }
        // Remember who is being called before the call is started.
        CallSession.pendingContact = (Contact(name, number, null))
        // ACTION_CALL dials immediately rather than opening the dialer, which is why CALL_PHONE is
        // checked first; the number goes into the tel: URI exactly as stored.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults can be empty when the permission dialog is dismissed or interrupted, so its
        // size is checked before index 0 is read.
        if (requestCode == REQUEST_CALL_PERMISSION_CODE && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // placeCall runs its number and permission checks again, so a denial later on just
            // re-requests the permission.
            currentRecord?.let { placeCall(it) }
        }
    }
}
