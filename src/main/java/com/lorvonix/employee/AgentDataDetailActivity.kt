/*
 * Loads one agent record by id and optional source using the stored API token, then fills a
 * profile panel and a calling-history list from the reply and can dial the record's mobile number.
 * onCreate reads the extras and the token and stops with a message if either is missing; otherwise
 * it wires the tab buttons, starts the load and hooks up Call Now. The loaded record is kept in
 * currentRecord, which both the Call Now button and the permission callback read, so a call can
 * only be placed after a successful load. When CALL_PHONE is missing, the call is retried from
 * onRequestPermissionsResult once the user grants it.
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

import com.lorvonix.employee.network.AgentCallingHistoryEntry
import com.lorvonix.employee.network.AgentRecord
import com.lorvonix.employee.network.RetrofitClient

import kotlinx.coroutines.launch

/** One agent from api/agent_data_detail.php: Profile and Calling tabs, and Call Now. */
class AgentDataDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Key for the Int record id; a missing or non-positive value stops onCreate before any
         * request is made.
         */
        const val EXTRA_RECORD_ID = "agent_record_id"
        /**
         * Key for the optional source string, which is passed unchanged to the detail request and
         * may be null.
         */
        const val EXTRA_SOURCE = "agent_source"
        /**
         * Matched in onRequestPermissionsResult so that only this screen's CALL_PHONE request
         * resumes a call.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2022
    }

    private var recordId: Int = 0
    private var source: String? = null
    private var token: String = ""
    /**
     * Set only after a successful load and stays null if loading fails, so Call Now and a late
     * permission grant do nothing then.
     */
    private var currentRecord: AgentRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agent_data_detail)

        // Defaults to 0 when the extra is absent, which the check below treats as a missing
        // record.
        recordId = intent.getIntExtra(EXTRA_RECORD_ID, 0)
        source = intent.getStringExtra(EXTRA_SOURCE)

        val prefs = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
        // An absent preference and a stored null both become an empty string, which counts as not
        // logged in.
        token = prefs.getString("api_token", "") ?: ""

        // Returning here leaves the tabs, the load and Call Now unwired, so the screen only shows
        // the message.
        if (recordId <= 0 || token.isEmpty()) {
            findViewById<TextView>(R.id.tvLoading).text = "Missing record or not logged in"
            return
        }

        setupTabs()
        loadDetail()

        // A tap before the load finishes is ignored because currentRecord is still null.
        findViewById<Button>(R.id.btnCallNow).setOnClickListener {
            currentRecord?.let { placeCall(it) }
        }
    }

    /**
     * Each button shows its own panel and hides the other one; which panel shows first is not set
     * here.
     */
    private fun setupTabs() {
        val profile = findViewById<LinearLayout>(R.id.tabProfile)
        val calling = findViewById<LinearLayout>(R.id.tabCalling)

        findViewById<Button>(R.id.btnTabProfile).setOnClickListener {
            profile.visibility = View.VISIBLE
            calling.visibility = View.GONE
        }
        findViewById<Button>(R.id.btnTabCalling).setOnClickListener {
            profile.visibility = View.GONE
            calling.visibility = View.VISIBLE
        }
    }

    private fun loadDetail() {
        val loading = findViewById<TextView>(R.id.tvLoading)
        val container = findViewById<LinearLayout>(R.id.detailContainer)

        // The request runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // before the reply arrives.
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getAgentDataDetail("Bearer $token", recordId, source)
                val record = response.record

                // A success flag without a record counts as a failure and shows the server message
                // or the fallback text.
                if (response.success && record != null) {
                    currentRecord = record

                    bindProfile(record)
                    // A missing history list is treated as empty, which shows the "No calling
                    // records found" row.
                    bindCallingHistory(response.callingHistory ?: emptyList())

                    loading.visibility = View.GONE
                    container.visibility = View.VISIBLE
                } else {
                    loading.text = response.message ?: "Failed to load record"
                }
            } catch (e: Exception) {
                // Network and parsing errors both land here and leave the detail container hidden.
                loading.text = "Error: ${e.message}"
            }
        }
    }

    /**
     * Null and blank values both render as "-" so every label has a value.
     */
    private fun display(value: String?): String = if (value.isNullOrBlank()) "-" else value

    /**
     * Every field goes through display, so a null or blank value shows as "-"; the name line is
     * the only one without a label.
     */
    private fun bindProfile(record: AgentRecord) {
        findViewById<TextView>(R.id.tvName).text = display(record.customer)
        findViewById<TextView>(R.id.tvCompany).text = "Company: ${display(record.company)}"
        findViewById<TextView>(R.id.tvMobile).text = "Mobile: ${display(record.mobile)}"
        findViewById<TextView>(R.id.tvAltMobile).text = "Alternative Mobile: ${display(record.alternativeMobile)}"
        findViewById<TextView>(R.id.tvEmail).text = "Email: ${display(record.email)}"
        findViewById<TextView>(R.id.tvPartnerType).text = "Agent Type: ${display(record.partnerType)}"
        findViewById<TextView>(R.id.tvState).text = "Branch State: ${display(record.state)}"
        findViewById<TextView>(R.id.tvLocation).text = "Branch Location: ${display(record.location)}"
        findViewById<TextView>(R.id.tvAddress).text = "Address: ${display(record.address)}"
        // Status and sub-status share one line; for example, a null status with sub-status "Busy"
        // gives "Calling Status: - / Busy".
        findViewById<TextView>(R.id.tvCallingStatus).text =
            "Calling Status: ${display(record.callingStatus)} / ${display(record.callingSubStatus)}"
        findViewById<TextView>(R.id.tvSource).text = "Source: ${display(record.source)}"
        findViewById<TextView>(R.id.tvCreatedBy).text = "Created By: ${display(record.createdBy)}"
    }

    /**
     * Builds one vertical row per entry in the order received, and clears old rows first so a
     * second bind replaces them.
     */
    private fun bindCallingHistory(history: List<AgentCallingHistoryEntry>) {
        val container = findViewById<LinearLayout>(R.id.callingHistoryContainer)
        container.removeAllViews()

        if (history.isEmpty()) {
            container.addView(TextView(this).apply {
                text = "No calling records found"
                setPadding(0, 8, 0, 8)
            })
            return
        }

        for (entry in history) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(14, 10, 14, 10)
                setBackgroundColor(0xFFFFFFFF.toInt())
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

            // A null or blank follow-up date or note adds no view at all, while a missing status
            // still shows "-".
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
                // createdAt is not passed through display, so a null date leaves only the two
                // spaces before "by" and the creator.
                text = "${entry.createdAt ?: ""}  by ${display(entry.createdBy)}"
                textSize = 12f
                setTextColor(0xFF7A8FB5.toInt())
            })

            container.addView(row)
        }
    }

    /**
     * Only the mobile field is dialled; alternativeMobile is shown in the profile but never called
     * from here.
     */
    private fun placeCall(record: AgentRecord) {
        val number = record.mobile
        if (number.isNullOrBlank()) {
            Toast.makeText(this, "No phone number", Toast.LENGTH_SHORT).show()
            return
        }

        // The check runs on every attempt, so a permission granted once is not assumed for later
        // calls.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // onRequestPermissionsResult resumes the call once the permission is granted.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE)
            return
        }

        // Remember who is being called before the call is started.
        CallSession.pendingContact = Contact(record.customer ?: "Unknown", number, null)
        // ACTION_CALL starts the call directly without a dialer confirmation, which is why
        // CALL_PHONE must be held first.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A denial does nothing and shows no message; only index 0 is read because a single
        // permission is requested.
        if (requestCode == REQUEST_CALL_PERMISSION_CODE && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            currentRecord?.let { placeCall(it) }
        }
    }
}
