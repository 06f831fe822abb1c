/*
 * Shows a searchable, filterable list of NRI appointment records from the API and lets the user
 * dial a record's mobile number. onCreate resolves the bearer token and wires a debounced search
 * box and a filter dialog. Every reload goes through loadList, which sends the current filter
 * fields and drops replies that a newer load has superseded. The dialog builds its views in code
 * and fills its spinners from option lists cached by earlier loads; its Search button writes the
 * filter fields and reloads. Calling needs CALL_PHONE, so the tapped record is held while the
 * permission prompt is open and retried if permission is granted.
 */
package com.lorvonix.employee

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorvonix.employee.adapters.AppointmentNriListAdapter
import com.lorvonix.employee.network.AppointmentNriRecord
import com.lorvonix.employee.network.FilterOption
import com.lorvonix.employee.network.RetrofitClient

import kotlinx.coroutines.launch

class AppointmentNriListActivity : AppCompatActivity() {

    // token passed via intent, falls back to SharedPreferences
    private var token = ""

    /**
     * These views are assigned in onCreate. The adapter is created only after the token check
     * passes, so nothing that touches it runs when no token is found.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter:       AppointmentNriListAdapter
    private lateinit var etSearch:      EditText
    private lateinit var tvLoading:     TextView
    private lateinit var btnFilter:     Button

    /**
     * Posting to the main looper keeps the debounced loadList on the UI thread. searchRunnable
     * keeps the last posted runnable so the next keystroke can cancel it.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null
    /** Counts list loads; a reply to an earlier load is dropped. */
    private var loadGeneration = 0

    // cached filter options
    private var countryOptions:       List<FilterOption> = emptyList()
    /**
     * A successful load overwrites a cached list only when the response carries a non-empty one;
     * null or empty lists keep the previous values. callingSubStatusOptions is never set by
     * loadList, only by the sub-status fetch in the filter dialog.
     */
    private var grossSalaryOptions:   List<FilterOption> = emptyList()
    private var callingStatusOptions: List<FilterOption> = emptyList()
    private var callingSubStatusOptions: List<FilterOption> = emptyList()

    // active filter values
    private var fPincode:        String? = null
    /**
     * A null field means no filter on that column, and loadList passes each field straight to the
     * API. The Int fields are ids parsed from FilterOption.id. The date fields hold yyyy-mm-dd, as
     * produced by toApiDate.
     */
    private var fCountry:        Int?    = null
    private var fGrossSalary:    Int?    = null
    private var fCallingStatus:  Int?    = null
    private var fCallingSubStatus:  Int?    = null
    private var fDateFrom:       String? = null
    private var fDateTo:         String? = null

    /**
     * This is the record whose call is waiting on the permission prompt; a second tap before the
     * answer replaces it.
     */
    private var pendingCallRecord: AppointmentNriRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_nri_list)

        recyclerView = findViewById(R.id.rvAppointmentNriList)
        etSearch     = findViewById(R.id.etSearch)
        btnFilter    = findViewById(R.id.btnFilter)
        tvLoading    = findViewById(R.id.tvLoading)

        // An intent extra takes priority; otherwise the stored preference is used, and a missing
        // value becomes "".
        token = intent.getStringExtra("token")
            ?: getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
                .getString("api_token", "") ?: ""

        // With no token the screen stops here, so there are no listeners, no adapter and no load.
        if (token.isEmpty()) {
            tvLoading.visibility = View.VISIBLE
            tvLoading.text = "Not logged in"
            return
        }

        adapter = AppointmentNriListAdapter(emptyList()) { placeCall(it) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit cancels the pending search and schedules a new one 400 ms out, so
                // typing three letters quickly sends one request for the full text. A cleared box
                // sends "" rather than null.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { loadList(s?.toString()) }
                searchHandler.postDelayed(searchRunnable!!, 400)
            }
        })

        btnFilter.setOnClickListener { showFilterDialog() }

        // The first load has no search text and every filter field is still null.
        loadList(null)
    }

    private fun placeCall(record: AppointmentNriRecord) {
        val mobile = record.mobile?.takeIf { it.isNotBlank() }
        if (mobile == null) {
            Toast.makeText(this, "No phone number for ${record.customer ?: "this record"}", Toast.LENGTH_SHORT).show()
            return
        }
        // Without the permission, the record is stashed and the call resumes from
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            pendingCallRecord = record
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE
            )
            return
        }
        // The record's name, number and databaseId are left in CallSession.pendingContact before
        // the dialer starts. "Unknown" is used when the customer is null.
        CallSession.pendingContact = (
            Contact(
                record.customer ?: "Unknown",
                mobile,
                record.databaseId,
            )
        )
        // ACTION_CALL dials straight away rather than opening the dialer, which is why CALL_PHONE
        // is checked first.
        startActivity(Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:$mobile")))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            // An empty grantResults, as when the prompt is dismissed, counts as denied. The record
            // is cleared before the retry, so placeCall starts from a clean state and now passes
            // the permission check.
            val granted = grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            val record = pendingCallRecord
            pendingCallRecord = null
            if (granted && record != null) {
                placeCall(record)
            } else {
                Toast.makeText(this, "Call permission is required to place calls.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each call takes a new generation number before launching on lifecycleScope, so the work is
     * tied to the activity's lifecycle. For example, if "a" starts generation 1 and "ab" starts
     * generation 2, a late reply for "a" is discarded. The list then reflects only the latest
     * search and filters.
     */
    private fun loadList(search: String?) {
        tvLoading.visibility = View.VISIBLE
        tvLoading.text = "Loading..."
        val generation = ++loadGeneration
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getAppointmentNriList(
                    token   = "Bearer $token",
                    search  = search,
                    pincode = fPincode,
                    country = fCountry,
                    grossSalary = fGrossSalary,
                    callingStatus = fCallingStatus,
                    callingSubStatus = fCallingSubStatus,
                    dateFrom = fDateFrom,
                    dateTo   = fDateTo,
                )
                // This stale check covers both the success branch and the failure branch below it.
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    val list = response.records ?: emptyList()
                    adapter.updateData(list)
                    if (list.isEmpty()) {
                        tvLoading.visibility = View.VISIBLE
                        tvLoading.text = "No records found"
                    } else {
                        tvLoading.visibility = View.GONE
                    }
                    response.countryOptions?.takeIf { it.isNotEmpty() }?.let { countryOptions = it }
                    response.grossSalaryOptions?.takeIf { it.isNotEmpty() }?.let { grossSalaryOptions = it }
                    response.callingStatusOptions?.takeIf { it.isNotEmpty() }?.let { callingStatusOptions = it }
                } else {
                    // On a failed response the adapter keeps its previous rows and only the
                    // message changes.
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = response.message ?: "Failed to load records"
                }
            } catch (e: Exception) {
                // Exceptions from a superseded load are also ignored, so an old failure cannot
                // overwrite the newer load's status text.
                if (generation != loadGeneration) return@launch
                tvLoading.visibility = View.VISIBLE
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }

    // ─── filter dialog with spinners ─────────────────────────────────────────

    private fun spinnerAdapterFor(options: List<FilterOption>, allLabel: String): ArrayAdapter<String> {
        // The label always sits at position 0, so spinner position p maps to options[p - 1].
        val items = mutableListOf(allLabel)
        items.addAll(options.map { it.label })
        return ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
    }

    private fun showFilterDialog() {
        // Sizes are converted from dp to pixels; for example, at density 2.0 the 16 dp padding
        // becomes 32 px.
        val dp = resources.displayMetrics.density
        val pad = (16 * dp).toInt()
        val small = (12 * dp).toInt()

        val scroll = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scroll.addView(layout)

        fun labelView(text: String) = TextView(this).apply {
            this.text = text; textSize = 13f
            setPadding(0, small, 0, 4)
        }

        // Pincode — plain text field
        val etPincode = EditText(this).apply {
            hint = "6 digits"; inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(fPincode ?: "")
        }
        layout.addView(labelView("Pincode")); layout.addView(etPincode)

        // Spinners — strings from options list
        val spCountry = Spinner(this).apply { adapter = spinnerAdapterFor(countryOptions, "All") }
        layout.addView(labelView("Country")); layout.addView(spCountry)

        val spGross = Spinner(this).apply { adapter = spinnerAdapterFor(grossSalaryOptions, "All") }
        layout.addView(labelView("Gross Salary")); layout.addView(spGross)

        val spStatus = Spinner(this).apply { adapter = spinnerAdapterFor(callingStatusOptions, "All") }
        layout.addView(labelView("Appointment Status")); layout.addView(spStatus)

        // The sub-status spinner starts from whatever list the last sub-status fetch cached.
        val spCallingSubStatus = Spinner(this).apply { adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Sub Status") }
        layout.addView(labelView("Appointment Sub Status")); layout.addView(spCallingSubStatus)

        // Counts sub-status requests; only the latest one's answer fills the list.
        var subStatusRequest = 0
        spStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner also reports its initial selection, so opening the dialog with a status
                // already applied triggers a fetch. The counter is bumped first so that any
                // earlier in-flight fetch loses.
                val request = ++subStatusRequest
                // "All" is the first item, so no API call is needed
                if (position == 0) {
                    // Choosing "All" clears both the cache and the spinner, which leaves
                    // selectedFilterId with nothing to pick.
                    callingSubStatusOptions = emptyList()
                    spCallingSubStatus.adapter = spinnerAdapterFor(emptyList(), "Select Sub Status")
                    return
                }

                // Get the ID of the selected main status (position - 1 because of the "All" item)
                val selectedStatusId = callingStatusOptions.getOrNull(position - 1)?.id?.toIntOrNull() ?: return

                // Fetch the sub-statuses of the selected status
                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.getAppointmentSubStatus("Bearer $token", selectedStatusId)
                        // This drops the reply if the user picked another status while the request
                        // was in flight.
                        if (request != subStatusRequest) return@launch

                        val subStatusList = response.callingSubStatusOptions ?: emptyList()
                        callingSubStatusOptions = subStatusList // Cache it

                        // Update the second dropdown
                        spCallingSubStatus.adapter = spinnerAdapterFor(subStatusList, "Select Sub Status")
                        // The applied sub-status stays chosen when its status's list comes back.
                        spCallingSubStatus.setSelection(subStatusList.indexOfFirst { it.id?.toIntOrNull() == fCallingSubStatus } + 1)

                    } catch (e: Exception) {
                        // On failure the sub-status spinner and cache keep their previous
                        // contents.
                        Toast.makeText(this@AppointmentNriListActivity, "Failed to load sub-statuses", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Status Changed Date range
        val etDateFrom = EditText(this).apply {
            // The field is not focusable, so tapping it opens the date picker instead of the
            // keyboard.
            hint = "dd-mm-yyyy"; isFocusable = false
            // The stored yyyy-mm-dd is split into three parts, reversed and rejoined, which shows
            // it as dd-mm-yyyy.
            setText(fDateFrom?.split("-")?.reversed()?.joinToString("-") ?: "")
        }
        layout.addView(labelView("Status Changed From")); layout.addView(etDateFrom)

        val etDateTo = EditText(this).apply {
            hint = "dd-mm-yyyy"; isFocusable = false
            setText(fDateTo?.split("-")?.reversed()?.joinToString("-") ?: "")
        }
        layout.addView(labelView("Status Changed To")); layout.addView(etDateTo)

        // Date pickers write the picked date as dd-mm-yyyy into their field
        etDateFrom.setOnClickListener {
            val cal = java.util.Calendar.getInstance()
            // DatePickerDialog months are zero-based, hence m+1, and %02d pads the day and month.
            // The picker always opens on today, not on the field's date.
            DatePickerDialog(this, { _, y, m, d -> etDateFrom.setText("%02d-%02d-%04d".format(d, m+1, y)) },
                cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH)
            ).show()
        }
        etDateTo.setOnClickListener {
            val cal = java.util.Calendar.getInstance()
            DatePickerDialog(this, { _, y, m, d -> etDateTo.setText("%02d-%02d-%04d".format(d, m+1, y)) },
                cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH)
            ).show()
        }

        // Pre-select existing filter values
        fun preselect(sp: Spinner, options: List<FilterOption>, id: Int?) {
            // A null id, or one missing from the options, leaves the spinner on position 0.
            if (id == null) return
            val idx = options.indexOfFirst { it.id?.toIntOrNull() == id }
            if (idx >= 0) sp.setSelection(idx + 1) // +1 for "All" at position 0
        }
        preselect(spCountry, countryOptions, fCountry)
        preselect(spGross, grossSalaryOptions, fGrossSalary)
        // Selecting the applied status here fires the listener above, which refetches its
        // sub-statuses.
        preselect(spStatus, callingStatusOptions, fCallingStatus)
        preselect(spCallingSubStatus, callingSubStatusOptions, fCallingSubStatus)

        AlertDialog.Builder(this)
            .setTitle("Filter")
            .setView(scroll)
            .setPositiveButton("Search") { _, _ ->
                fPincode       = etPincode.text.toString().trim().takeIf { it.isNotBlank() }
                fCountry       = selectedFilterId(spCountry, countryOptions)
                fGrossSalary   = selectedFilterId(spGross, grossSalaryOptions)
                fCallingStatus = selectedFilterId(spStatus, callingStatusOptions)
                // The listener keeps this list matched to the sub-status spinner's adapter, so
                // position - 1 indexes the right option.
                fCallingSubStatus = selectedFilterId(spCallingSubStatus, callingSubStatusOptions)
                fDateFrom      = etDateFrom.text.toString().toApiDate()
                fDateTo        = etDateTo.text.toString().toApiDate()
                // The reload keeps the current search text together with the new filters.
                loadList(etSearch.text?.toString())
            }
            .setNeutralButton("Reset") { _, _ ->
                fPincode = null; fCountry = null; fGrossSalary = null
                // Reset clears every filter field but not the search text.
                fCallingStatus = null; fCallingSubStatus = null; fDateFrom = null; fDateTo = null
                loadList(etSearch.text?.toString())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // converts a dd-mm-yyyy string to yyyy-mm-dd; returns null if blank or malformed
    private fun String.toApiDate(): String? {
        // Only the number of dash-separated parts is checked; the three parts are swapped as
        // given, without checking that they are digits.
        if (this.isBlank()) return null
        val p = this.split("-")
        if (p.size != 3) return null
        return "${p[2]}-${p[1]}-${p[0]}"
    }

    private fun selectedFilterId(spinner: Spinner, options: List<FilterOption>): Int? {
        val pos = spinner.selectedItemPosition
        // Position 0 (the label) and -1 (no selection) both mean no filter. An id that does not
        // parse as an Int also yields null.
        if (pos <= 0) return null
        return options.getOrNull(pos - 1)?.id?.toIntOrNull()
    }

    companion object {
        /**
         * This code ties the permission request in placeCall to its result in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2021
    }
}
