/*
 * Shows a list of appointment records fetched from the API and lets the user narrow it with a
 * search box and a filter dialog, or place a phone call from a record. Typing schedules loadList
 * on a main-thread handler 400 ms later and cancels the run still pending, while the filter dialog
 * writes the f-prefixed fields and then calls loadList, which sends every one of them with the
 * current search text. A successful load also refreshes the option lists that the dialog's
 * spinners read the next time it opens. A call that lacks CALL_PHONE is held in pendingCallRecord
 * until the permission result arrives.
 */
package com.lorvonix.employee

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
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

import com.lorvonix.employee.adapters.AppointmentSenpListAdapter
import com.lorvonix.employee.network.AppointmentSenpRecord
import com.lorvonix.employee.network.FilterOption
import com.lorvonix.employee.network.RetrofitClient

import java.util.Calendar

import kotlinx.coroutines.launch

/**
 * Lists SENP appointment records with a debounced search, a filter dialog
 * and long-press-to-call on each record.
 */
class AppointmentSenpListActivity : AppCompatActivity() {

    private lateinit var adapter: AppointmentSenpListAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var btnFilter: Button
    private lateinit var tvLoading: TextView

    /**
     * The pending debounced run, kept so the next keystroke can remove it from searchHandler
     * before posting a new one.
     */
    private var searchRunnable: Runnable? = null
    /**
     * Bound to the main looper, so the posted search runs on the UI thread, where loadList touches
     * views.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Taken from the launching intent's "token" extra, else from the "api_token" preference, else
     * empty; it is sent as "Bearer " plus this value on every request.
     */
    private var token: String = ""
    /** Counts list loads; a reply to an earlier load is dropped. */
    private var loadGeneration = 0

    /**
     * Each list backs a dialog spinner whose position 0 is an extra "All" or prompt entry, so
     * spinner position p maps to list index p - 1.
     */
    private var vintageYearOptions: List<FilterOption> = emptyList()
    private var grossTurnoverOptions: List<FilterOption> = emptyList()
    private var industryOptions: List<FilterOption> = emptyList()
    /**
     * Filled only by the dialog's industry listener, never by loadList.
     */
    private var businessOptions: List<FilterOption> = emptyList()
    private var companyTypeOptions: List<FilterOption> = emptyList()
    private var segmentTypeOptions: List<FilterOption> = emptyList()
    private var callingStatusOptions: List<FilterOption> = emptyList()
    /**
     * Filled only by the dialog's Appointment Status listener, never by loadList.
     */
    private var callingSubStatusOptions: List<FilterOption> = emptyList()

    /**
     * Applied filters passed to every list load, with null meaning no value for that filter; ids
     * are FilterOption ids parsed to Int, and the two dates hold the yyyy-mm-dd form that
     * toApiDate produces.
     */
    private var fPincode: String? = null
    private var fVintageYear: Int? = null
    private var fGrossTurnover: Int? = null
    private var fIndustry: Int? = null
    private var fBusiness: Int? = null
    private var fCompanyType: Int? = null
    private var fSegmentType: Int? = null
    private var fCallingStatus: Int? = null
    private var fCallingSubStatus: Int? = null
    private var fDateFrom: String? = null
    private var fDateTo: String? = null

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out the CALL_PHONE request made by
         * placeCall.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2009
    }

    // Record whose number needs a permission grant before the call can happen.
    private var pendingCallRecord: AppointmentSenpRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_senp_list)

        recyclerView = findViewById(R.id.rvAppointmentSenpList)
        etSearch = findViewById(R.id.etSearch)
        btnFilter = findViewById(R.id.btnFilter)
        tvLoading = findViewById(R.id.tvLoading)

        token = intent.getStringExtra("token")
            ?: getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE).getString("api_token", "")
            ?: ""

        // Starts empty; loadList fills it through updateData, and the record callback goes to
        // placeCall.
        adapter = AppointmentSenpListAdapter(emptyList()) { record -> placeCall(record) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Example: typing "a" then "b" within 400 ms posts a run for "a", then removes it
                // and posts one for "ab", so only one load starts.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                // The lambda reads the Editable when it runs, so it searches the text as it stands
                // at that moment.
                searchRunnable = Runnable { loadList(s?.toString()) }
                searchHandler.postDelayed(searchRunnable!!, 400)
            }
        })

        btnFilter.setOnClickListener { showFilterDialog() }

        // First load, with no search text and no filters set.
        loadList(null)
    }

    /**
     * Refuses records without a number, asks for CALL_PHONE if it is missing and returns, and
     * otherwise records the contact and dials at once.
     */
    private fun placeCall(record: AppointmentSenpRecord) {
        val mobile = record.mobile
        if (mobile.isNullOrBlank()) {
            Toast.makeText(this, "No phone number for ${record.customer ?: "this record"}", Toast.LENGTH_SHORT).show()
            return
        }

        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // Kept so onRequestPermissionsResult can call placeCall again for this record once
            // access is granted.
            pendingCallRecord = record
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE)
            return
        }

        // Sets CallSession.pendingContact to the record's customer (or "Unknown"), number and
        // databaseId just before the call starts.
        CallSession.pendingContact = Contact(record.customer ?: "Unknown", mobile, record.databaseId)
        // ACTION_CALL dials without user confirmation, which is why CALL_PHONE must be held first.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$mobile")))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            // grantResults can be empty when the request is interrupted, so its size is checked
            // before index 0 is read.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            val pending = pendingCallRecord
            // Cleared before the retry so a later result cannot dial the same record again;
            // placeCall stores it anew if access is still missing.
            pendingCallRecord = null
            if (granted && pending != null) {
                placeCall(pending)
            } else {
                Toast.makeText(this, "Call permission is required to place calls.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows the loading text, fetches page 1 with the search text and all applied filters, and
     * fills the list; only the newest call's reply or error reaches the screen.
     */
    private fun loadList(search: String?) {
        tvLoading.visibility = View.VISIBLE
        tvLoading.text = "Loading..."
        // Example: loads 1 and 2 are in flight; if load 1 answers after load 2 began, 1 != 2 and
        // its reply is dropped.
        val generation = ++loadGeneration
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getAppointmentSenpList(
                    token = "Bearer $token",
                    page = 1,
                    search = search,
                    pincode = fPincode,
                    vintageYear = fVintageYear,
                    grossTurnover = fGrossTurnover,
                    industry = fIndustry,
                    business = fBusiness,
                    companyType = fCompanyType,
                    segmentType = fSegmentType,
                    callingStatus = fCallingStatus,
                    callingSubStatus = fCallingSubStatus,
                    dateFrom = fDateFrom,
                    dateTo = fDateTo
                )
                // Checked after the suspending call returns, since a newer load may have started
                // meanwhile.
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    val records = response.records ?: emptyList()
                    adapter.updateData(records)
                    // The same view serves as the empty-list message, shown only when no records
                    // came back.
                    tvLoading.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                    tvLoading.text = "No records found"

                    // A missing or empty list keeps the earlier options, so the dialog's spinners
                    // and stored ids keep their meaning.
                    response.vintageYearOptions?.let { if (it.isNotEmpty()) vintageYearOptions = it }
                    response.grossTurnoverOptions?.let { if (it.isNotEmpty()) grossTurnoverOptions = it }
                    response.industryOptions?.let { if (it.isNotEmpty()) industryOptions = it }
                    response.companyTypeOptions?.let { if (it.isNotEmpty()) companyTypeOptions = it }
                    response.segmentTypeOptions?.let { if (it.isNotEmpty()) segmentTypeOptions = it }
                    response.callingStatusOptions?.let { if (it.isNotEmpty()) callingStatusOptions = it }
                } else {
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = response.message ?: "Failed to load records"
                }
            } catch (e: Exception) {
                // A failure from a superseded load is dropped as well, so it cannot overwrite a
                // newer result.
                if (generation != loadGeneration) return@launch
                tvLoading.visibility = View.VISIBLE
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }

    /**
     * Example: options labelled A and B give ["All", "A", "B"], and spinner position 2 maps back
     * to options[1], which is B.
     */
    private fun spinnerAdapterFor(options: List<FilterOption>, allLabel: String): ArrayAdapter<String> {
        val labels = mutableListOf(allLabel).apply { addAll(options.map { it.label }) }
        return ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
    }

    /**
     * Builds the dialog in code each time, filled from the current f-fields; the f-fields change
     * only when Search or Reset is pressed.
     */
    private fun showFilterDialog() {
        val ctx = this
        val density = resources.displayMetrics.density
        // Converts dp to pixels; at density 2.0, pad is 32 px and gap is 24 px.
        val pad = (16 * density).toInt()
        val gap = (12 * density).toInt()

        val scrollView = ScrollView(ctx)
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scrollView.addView(layout)

        val etPincode = EditText(ctx).apply { hint = "6 digits"; inputType = InputType.TYPE_CLASS_NUMBER; setText(fPincode ?: "") }
        addLabel(layout, gap, "Pincode"); layout.addView(etPincode)

        val spVintage = Spinner(ctx).apply { adapter = spinnerAdapterFor(vintageYearOptions, "All") }
        addLabel(layout, gap, "Vintage Year"); layout.addView(spVintage)

        val spTurnover = Spinner(ctx).apply { adapter = spinnerAdapterFor(grossTurnoverOptions, "All") }
        addLabel(layout, gap, "Gross Turnover"); layout.addView(spTurnover)

        val spIndustry = Spinner(ctx).apply { adapter = spinnerAdapterFor(industryOptions, "All") }
        addLabel(layout, gap, "Type of Industry"); layout.addView(spIndustry)

        val spBusiness = Spinner(ctx).apply { adapter = spinnerAdapterFor(businessOptions, "Select Type Of Business") }
        addLabel(layout, gap, "Type of Business"); layout.addView(spBusiness)
        spIndustry.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Position 0 means no industry, so the business list is emptied and its spinner
                // shows only the prompt.
                if (pos == 0) { businessOptions = emptyList(); spBusiness.adapter = spinnerAdapterFor(businessOptions, "Select Type Of Business"); return }
                // An industry id that is not numeric returns here and leaves the previous business
                // list in place.
                val industryId = industryOptions.getOrNull(pos - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.getSenpBusinessOptions("Bearer $token", industryId)
                        // A reply without a list yields an empty business list, so the spinner
                        // shows only its prompt.
                        businessOptions = response.businessOptions ?: emptyList()
                        spBusiness.adapter = spinnerAdapterFor(businessOptions, "Select Type Of Business")
                        // The applied business stays chosen when its industry's list comes back.
                        spBusiness.setSelection(businessOptions.indexOfFirst { it.id.toIntOrNull() == fBusiness } + 1)
                    } catch (e: Exception) {
                        // On failure the business spinner keeps whatever list it had.
                        Toast.makeText(ctx, "Failed to load business types", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val spCompanyType = Spinner(ctx).apply { adapter = spinnerAdapterFor(companyTypeOptions, "All") }
        addLabel(layout, gap, "Type of Company"); layout.addView(spCompanyType)

        val spSegmentType = Spinner(ctx).apply { adapter = spinnerAdapterFor(segmentTypeOptions, "All") }
        addLabel(layout, gap, "Type of Segment"); layout.addView(spSegmentType)

        val spStatus = Spinner(ctx).apply { adapter = spinnerAdapterFor(callingStatusOptions, "All") }
        addLabel(layout, gap, "Appointment Status"); layout.addView(spStatus)

        // Sub-status options are loaded for the chosen Appointment Status.
        val spSubStatus = Spinner(ctx).apply { adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Sub Status") }
        addLabel(layout, gap, "Appointment Sub Status"); layout.addView(spSubStatus)
        // Counts sub-status requests; only the latest one's answer fills the list.
        var subStatusRequest = 0
        spStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Counting before the position check means choosing position 0 also voids any
                // sub-status request still in flight.
                val request = ++subStatusRequest
                // Position 0 means no status, so the sub-status list is emptied and its spinner
                // shows only the prompt.
                if (pos == 0) { callingSubStatusOptions = emptyList(); spSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Sub Status"); return }
                val statusId = callingStatusOptions.getOrNull(pos - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.getAppointmentSubStatus("Bearer $token", statusId)
                        // Drops answers for a status that is no longer selected, so a slow reply
                        // cannot replace the newer list.
                        if (request != subStatusRequest) return@launch
                        callingSubStatusOptions = response.callingSubStatusOptions ?: emptyList()
                        spSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Sub Status")
                        // The applied sub-status stays chosen when its status's list comes back.
                        spSubStatus.setSelection(callingSubStatusOptions.indexOfFirst { it.id.toIntOrNull() == fCallingSubStatus } + 1)
                    } catch (e: Exception) {
                        Toast.makeText(ctx, "Failed to load sub-statuses", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Stored dates are yyyy-mm-dd; reversing the parts shows them as dd-mm-yyyy again.
        val etDateFrom = EditText(ctx).apply { isFocusable = false; hint = "dd-mm-yyyy"; setText(fDateFrom?.let { toApiDate(it) } ?: "") }
        // Not focusable, so a tap goes to the click listener and opens the date picker instead of
        // the keyboard.
        addLabel(layout, gap, "Status Changed From"); layout.addView(etDateFrom)

        val etDateTo = EditText(ctx).apply { isFocusable = false; hint = "dd-mm-yyyy"; setText(fDateTo?.let { toApiDate(it) } ?: "") }
        addLabel(layout, gap, "Status Changed To"); layout.addView(etDateTo)

        // The picker opens at today's date, not at the field's date; the month it returns is
        // zero-based, hence m + 1, and the text is written as dd-mm-yyyy.
        fun attachDatePicker(et: EditText) {
            et.setOnClickListener {
                val c = Calendar.getInstance()
                DatePickerDialog(ctx, { _, y, m, d -> et.setText(String.format("%02d-%02d-%04d", d, m + 1, y)) },
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
            }
        }
        attachDatePicker(etDateFrom); attachDatePicker(etDateTo)

        // Leaves position 0 when no filter is set or the stored id is not in the current options.
        fun preselect(spinner: Spinner, options: List<FilterOption>, id: Int?) {
            if (id == null) return
            val idx = options.indexOfFirst { it.id.toIntOrNull() == id }
            if (idx >= 0) spinner.setSelection(idx + 1)
        }
        preselect(spVintage, vintageYearOptions, fVintageYear)
        preselect(spTurnover, grossTurnoverOptions, fGrossTurnover)
        // Setting the industry fires its listener, which clears the business options for position
        // 0 or fetches them for the chosen industry and chooses the applied business again.
        preselect(spIndustry, industryOptions, fIndustry)
        // Uses the business list as it stands now; the industry listener's fetch may replace it
        // and choose fBusiness again afterwards.
        preselect(spBusiness, businessOptions, fBusiness)
        preselect(spCompanyType, companyTypeOptions, fCompanyType)
        preselect(spSegmentType, segmentTypeOptions, fSegmentType)
        preselect(spStatus, callingStatusOptions, fCallingStatus)
        preselect(spSubStatus, callingSubStatusOptions, fCallingSubStatus)

        // Position 0 or below, or an unparsable id, gives null, which leaves that filter unset.
        fun idOrNull(spinner: Spinner, options: List<FilterOption>): Int? {
            val pos = spinner.selectedItemPosition
            if (pos <= 0) return null
            return options.getOrNull(pos - 1)?.id?.toIntOrNull()
        }

        AlertDialog.Builder(ctx)
            .setTitle("Filter")
            .setView(scrollView)
            .setPositiveButton("Search") { _, _ ->
                fPincode = etPincode.text.toString().trim().ifBlank { null }
                fVintageYear = idOrNull(spVintage, vintageYearOptions)
                fGrossTurnover = idOrNull(spTurnover, grossTurnoverOptions)
                fIndustry = idOrNull(spIndustry, industryOptions)
                fBusiness = idOrNull(spBusiness, businessOptions)
                fCompanyType = idOrNull(spCompanyType, companyTypeOptions)
                fSegmentType = idOrNull(spSegmentType, segmentTypeOptions)
                fCallingStatus = idOrNull(spStatus, callingStatusOptions)
                fCallingSubStatus = idOrNull(spSubStatus, callingSubStatusOptions)
                // Turns the field's dd-mm-yyyy text into yyyy-mm-dd; an empty field gives null.
                fDateFrom = toApiDate(etDateFrom.text.toString())
                fDateTo = toApiDate(etDateTo.text.toString())
                // Reloads with the search box's current text so the search and the filters apply
                // together.
                loadList(etSearch.text?.toString())
            }
            .setNeutralButton("Reset") { _, _ ->
                fPincode = null; fVintageYear = null; fGrossTurnover = null; fIndustry = null
                fBusiness = null; fCompanyType = null; fSegmentType = null; fCallingStatus = null; fCallingSubStatus = null
                fDateFrom = null; fDateTo = null
                loadList(etSearch.text?.toString())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * pad becomes the label's top padding in pixels, with a fixed 4 px below it.
     */
    private fun addLabel(layout: LinearLayout, pad: Int, label: String) {
        val tv = TextView(this).apply { text = label; textSize = 13f; setPadding(0, pad, 0, 4) }
        layout.addView(tv)
    }

    /**
     * Swaps the first and third dash-separated parts, so it serves both directions: "aa-bb-cccc"
     * becomes "cccc-bb-aa" and back.
     */
    private fun toApiDate(ddmmyyyy: String): String? {
        if (ddmmyyyy.isBlank()) return null
        val parts = ddmmyyyy.split("-")
        // Text that does not split into exactly three parts gives null, the same as blank text.
        if (parts.size != 3) return null
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }
}
