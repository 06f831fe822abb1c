/*
 * Shows a paged list of appointment records from the API, with a search box, a filter dialog and a
 * tap-to-call action on each row. Every load goes through loadList, which sends the search text
 * and all applied filter fields; a fresh load replaces the rows and a scroll near the end appends
 * the next page. A generation counter drops replies that arrive after a newer fresh load. The
 * filter dialog is built in code: its spinners come from cached option lists, the
 * state→location→sub-location and status→sub-status chains fetch child lists from the API, and
 * only the Search or Reset button changes the applied fields. Tapping a row dials the record's
 * number once CALL_PHONE is granted, after staging a Contact in CallSession.
 */
package com.lorvonix.employee

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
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
import com.lorvonix.employee.adapters.AppointmentEduListAdapter
import com.lorvonix.employee.network.AppointmentEduRecord
import com.lorvonix.employee.network.FilterOption
import com.lorvonix.employee.network.RetrofitClient
import kotlinx.coroutines.launch
import java.util.Calendar

class AppointmentEduListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var btnFilter: Button
    private lateinit var tvLoading: TextView
    private lateinit var adapter: AppointmentEduListAdapter

    /**
     * Sent as "Bearer $token" on every request; resolved in onCreate before the first load.
     */
    var token: String = ""
    /**
     * Runs search debouncing on the main thread; searchRunnable holds the one pending search so
     * the next keystroke can cancel it.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null

    /**
     * Set from the server reply; the scroll listener stops paging once currentPage reaches
     * totalPages.
     */
    private var currentPage = 1
    private var totalPages = 1
    /**
     * Only append loads set this, so at most one next-page request runs at a time while fresh
     * loads ignore it.
     */
    private var isLoadingMore = false
    /** Counts fresh loads; a reply to an earlier load, or to one of its pages, is dropped. */
    private var loadGeneration = 0

    // Filter options, cached from API responses.
    private var callingStatusOptions: List<FilterOption> = emptyList()
    /**
     * Unlike the status, institute, students and company-type lists, this one and the location and
     * sub-location lists are filled only by the dialog's cascades; they are emptied whenever their
     * parent spinner changes and are kept between dialog openings.
     */
    var callingSubStatusOptions: List<FilterOption> = emptyList()
    private var instituteOptions: List<FilterOption> = emptyList()
    private var studentsOptions: List<FilterOption> = emptyList()
    private var companyTypeOptions: List<FilterOption> = emptyList()
    private var stateOptions: List<FilterOption> = emptyList()
    var locationOptions: List<FilterOption> = emptyList()
    var subLocationOptions: List<FilterOption> = emptyList()

    // Applied filter values.
    private var fPincode: String? = null
    /**
     * Option ids parsed to Int; null means the filter is not applied, and they change only through
     * the dialog's Search or Reset buttons.
     */
    private var fInstitute: Int? = null
    private var fStudents: Int? = null
    private var fCompanyType: Int? = null
    private var fState: Int? = null
    private var fLocation: Int? = null
    private var fSubLocation: Int? = null
    private var fCallingStatus: Int? = null
    private var fCallingSubStatus: Int? = null
    /**
     * The dialog shows and edits dates as dd-mm-yyyy; displayToIso converts them before they are
     * stored here.
     */
    private var fDateFrom: String? = null   // yyyy-mm-dd
    private var fDateTo: String? = null     // yyyy-mm-dd

    /**
     * The record whose call waits for the permission answer; it is cleared in
     * onRequestPermissionsResult whatever the answer.
     */
    private var pendingCallRecord: AppointmentEduRecord? = null

    companion object {
        /**
         * Matched in onRequestPermissionsResult to tell this permission reply apart.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2013
    }

    /**
     * Views are bound and the token resolved before loadList and loadStatesIfNeeded run, because
     * both requests use the token.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_edu_list)

        recyclerView = findViewById(R.id.rvAppointmentEduList)
        etSearch = findViewById(R.id.etSearch)
        btnFilter = findViewById(R.id.btnFilter)
        tvLoading = findViewById(R.id.tvLoading)

        // Falls back to the saved preference when the extra is missing, and to an empty string
        // when neither exists.
        token = intent.getStringExtra("token")
            ?: getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
                .getString("api_token", "") ?: ""

        // Starts with no rows; the row callback routes taps to placeCall.
        adapter = AppointmentEduListAdapter(emptyList()) { record -> placeCall(record) }
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Skips upward or zero scrolls, scrolls while a page is in flight, and scrolls
                // once the last page is loaded.
                if (dy <= 0 || isLoadingMore || currentPage >= totalPages) return
                val visible = layoutManager.childCount
                val total = layoutManager.itemCount
                val firstVisible = layoutManager.findFirstVisibleItemPosition()
                // Prefetches when the last visible row is within 5 of the end; with 10 rows shown
                // from position 36 and 50 loaded, 46 >= 45 so page 2 of 3 is requested.
                if (visible + firstVisible >= total - 5) {
                    // Uses the current box text and append mode, so rows are added and the load
                    // generation stays the same.
                    loadList(etSearch.text?.toString(), currentPage + 1, append = true)
                }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit cancels the pending search, so the request fires only 400 ms after the
                // last keystroke, as a fresh page-1 load.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { loadList(s?.toString(), 1, append = false) }
                searchHandler.postDelayed(searchRunnable!!, 400)
            }
        })

        btnFilter.setOnClickListener { showFilterDialog() }

        loadList(null, 1, append = false)
        // Fetches states early so the dialog's state spinner usually has data when first opened.
        loadStatesIfNeeded()
    }

    private fun loadStatesIfNeeded() {
        // Fetches only while the list is empty, so a failed or empty reply leaves it empty and the
        // next call retries.
        if (stateOptions.isNotEmpty()) return
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getStates("Bearer $token")
                stateOptions = response.stateOptions ?: emptyList()
            } catch (_: Exception) {
                // non-critical: the dialog's state spinner just stays empty
            }
        }
    }

    /**
     * Checks the number, then the permission, then stages the contact and dials; without
     * permission it saves the record and is re-entered from onRequestPermissionsResult.
     */
    private fun placeCall(record: AppointmentEduRecord) {
        val mobile = record.mobile
        if (mobile.isNullOrBlank()) {
            Toast.makeText(this, "No phone number for ${record.customer ?: "this record"}", Toast.LENGTH_SHORT).show()
            return
        }

        val hasPermission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CALL_PHONE
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasPermission) {
            pendingCallRecord = record
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CALL_PHONE),
                REQUEST_CALL_PERMISSION_CODE
            )
            return
        }

        // Stage the contact for the post-call flow before dialing.
        CallSession.pendingContact = (
            Contact(
                record.customer ?: "Unknown",
                mobile,
                record.databaseId
            )
        )

        // ACTION_CALL dials straight away and needs CALL_PHONE, which is why the permission check
        // comes first.
        val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$mobile"))
        startActivity(callIntent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            // An empty result array, as when the request is interrupted, counts as denied.
            val granted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
            val record = pendingCallRecord
            // Cleared before placeCall runs again; if permission is still missing, placeCall
            // stores the record anew.
            pendingCallRecord = null
            if (granted && record != null) {
                placeCall(record)
            } else {
                Toast.makeText(
                    this,
                    "Call permission is required to place calls.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * A fresh load (append false) shows the loading label and starts a new generation; an append
     * reuses the current one, so its reply is dropped if a fresh load starts meanwhile.
     */
    private fun loadList(search: String?, page: Int, append: Boolean) {
        if (append) {
            isLoadingMore = true
        } else {
            tvLoading.visibility = View.VISIBLE
            tvLoading.text = "Loading..."
        }
        // Example: a fresh load takes generation 3, a scroll appends page 2 under 3, then a new
        // search takes 4; the page-2 reply sees 3 != 4 and is dropped.
        val generation = if (append) loadGeneration else ++loadGeneration

        lifecycleScope.launch {
            try {
                // Every applied filter is sent on each call, including appends, so later pages
                // match the first; unset fields go as null.
                val response = RetrofitClient.apiService.getAppointmentEduList(
                    "Bearer $token", page, search,
                    fPincode, fCallingStatus, fCallingSubStatus,
                    fDateFrom, fDateTo,
                    fState, fLocation, fSubLocation,
                    fInstitute, fStudents, fCompanyType
                )
                // Checked after the suspended call returns and before any state or view changes,
                // so a stale reply touches nothing.
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    val records = response.records ?: emptyList()
                    // A missing page falls back to the requested one; a missing total falls back
                    // to the current page, which stops further paging.
                    currentPage = response.page ?: page
                    totalPages = response.totalPages ?: currentPage

                    if (append) {
                        adapter.addData(records)
                    } else {
                        adapter.updateData(records)
                        // An empty result keeps the label visible, now reading "No records found";
                        // any rows hide it.
                        tvLoading.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                        tvLoading.text = "No records found"
                    }
                    // Option lists are replaced only by non-empty lists, so replies that omit them
                    // keep the cached ones.
                    response.callingStatusOptions?.let { if (it.isNotEmpty()) callingStatusOptions = it }
                    response.instituteOptions?.let { if (it.isNotEmpty()) instituteOptions = it }
                    response.studentsOptions?.let { if (it.isNotEmpty()) studentsOptions = it }
                    response.companyTypeOptions?.let { if (it.isNotEmpty()) companyTypeOptions = it }
                } else {
                    // A failed append shows a toast and keeps the rows; a failed fresh load shows
                    // the message in the label without clearing the old rows.
                    if (append) {
                        Toast.makeText(
                            this@AppointmentEduListActivity,
                            response.message ?: "Failed to load more",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        tvLoading.visibility = View.VISIBLE
                        tvLoading.text = response.message ?: "Failed to load records"
                    }
                }
            } catch (e: Exception) {
                // Stale failures are dropped the same way as stale successes.
                if (generation != loadGeneration) return@launch
                if (!append) {
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = "Error: ${e.message}"
                } else {
                    Toast.makeText(
                        this@AppointmentEduListActivity,
                        "Error loading more: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                // Runs even after return@launch, so a dropped append still frees the scroll
                // listener; fresh loads leave the flag alone.
                if (append) isLoadingMore = false
            }
        }
    }

    /** Builds the ["All"/"Select ...", ...option labels] list for a spinner from option data. */
    fun spinnerAdapterFor(options: List<FilterOption>, allLabel: String): ArrayAdapter<String> {
        // The placeholder label sits at position 0, so option i is at position i + 1; preselect
        // and spinnerIdOrNull depend on this offset.
        val labels = mutableListOf(allLabel).apply { addAll(options.map { it.label }) }
        return ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
    }

    /**
     * Builds a new dialog on each opening from the cached option lists, restores the applied
     * selections, and changes the applied filters only from Search or Reset.
     */
    private fun showFilterDialog() {
        loadStatesIfNeeded()  // no-op if already loaded

        val dp = resources.displayMetrics.density
        // Converts dp to pixels; at density 2.0, 16 dp gives 32 px.
        val pad = (16 * dp).toInt()
        val labelPad = (12 * dp).toInt()

        val scroll = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scroll.addView(layout)

        fun addLabel(text: String) {
            layout.addView(TextView(this).apply {
                this.text = text
                textSize = 13f
                setPadding(0, labelPad, 0, 4)
            })
        }

        // Pincode
        val etPincode = EditText(this).apply {
            // The text is trimmed on Search and a blank value clears the pincode filter.
            hint = "6 digits"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(fPincode ?: "")
        }
        addLabel("Pincode")
        layout.addView(etPincode)

        // Institute
        val spInstitute = Spinner(this).apply {
            adapter = spinnerAdapterFor(instituteOptions, "All")
        }
        addLabel("Institute")
        layout.addView(spInstitute)

        // Number of students
        val spStudents = Spinner(this).apply {
            adapter = spinnerAdapterFor(studentsOptions, "All")
        }
        addLabel("Number of Students")
        layout.addView(spStudents)

        // Company type
        val spCompanyType = Spinner(this).apply {
            adapter = spinnerAdapterFor(companyTypeOptions, "All")
        }
        addLabel("Company Type")
        layout.addView(spCompanyType)

        // State → Location → Sub Location
        val spState = Spinner(this).apply {
            adapter = spinnerAdapterFor(stateOptions, "Select State")
        }
        addLabel("State")
        layout.addView(spState)

        val spLocation = Spinner(this).apply {
            adapter = spinnerAdapterFor(locationOptions, "Select Location")
        }
        addLabel("Location")
        layout.addView(spLocation)

        val spSubLocation = Spinner(this).apply {
            adapter = spinnerAdapterFor(subLocationOptions, "Select Sub Location")
        }
        addLabel("Sub Location")
        layout.addView(spSubLocation)

        spState.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Any selection, including the one preselect triggers, empties both child lists
                // first so a location from another state cannot be submitted.
                locationOptions = emptyList()
                subLocationOptions = emptyList()
                spLocation.adapter = spinnerAdapterFor(locationOptions, "Select Location")
                spSubLocation.adapter = spinnerAdapterFor(subLocationOptions, "Select Sub Location")
                // The placeholder leaves both child spinners empty and sends no request.
                if (position == 0) return
                // An unparseable state id stops here with the child lists already empty.
                val stateId = stateOptions.getOrNull(position - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val res = RetrofitClient.apiService.getLocations("Bearer $token", stateId)
                        // A null list in the reply leaves the location spinner showing only its
                        // placeholder.
                        locationOptions = res.locationOptions ?: emptyList()
                        spLocation.adapter = spinnerAdapterFor(locationOptions, "Select Location")
                        // The applied location stays chosen; its listener then restores the sub-location.
                        preselect(spLocation, locationOptions, fLocation)
                    } catch (_: Exception) {
                        Toast.makeText(this@AppointmentEduListActivity, "Failed to load locations", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        spLocation.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Emptied first so a sub-location from another location cannot be submitted.
                subLocationOptions = emptyList()
                spSubLocation.adapter = spinnerAdapterFor(subLocationOptions, "Select Sub Location")
                if (position == 0) return
                // Position 0 or an unparseable id leaves the sub-location spinner with only its
                // placeholder.
                val locationId = locationOptions.getOrNull(position - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val res = RetrofitClient.apiService.getSubLocations("Bearer $token", locationId)
                        // A null list in the reply is treated as no sub-locations.
                        subLocationOptions = res.subLocationOptions ?: emptyList()
                        spSubLocation.adapter = spinnerAdapterFor(subLocationOptions, "Select Sub Location")
                        // The applied sub-location stays chosen when its location's list comes back.
                        preselect(spSubLocation, subLocationOptions, fSubLocation)
                    } catch (_: Exception) {
                        Toast.makeText(this@AppointmentEduListActivity, "Failed to load sub-locations", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Calling status → calling sub status (sub statuses loaded from the API)
        val spCallingStatus = Spinner(this).apply {
            adapter = spinnerAdapterFor(callingStatusOptions, "All")
        }
        addLabel("Appointment Status")
        layout.addView(spCallingStatus)

        val spCallingSubStatus = Spinner(this).apply {
            adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Sub Status")
        }
        addLabel("Appointment Sub Status")
        layout.addView(spCallingSubStatus)

        // Counts sub-status requests; only the latest one's answer fills the list.
        var subStatusRequest = 0
        spCallingStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Each selection takes a new number; a reply is used only if no newer selection
                // happened, so picking status A then B discards A's late reply.
                val request = ++subStatusRequest
                // The placeholder clears the sub-status list at once; the counter was already
                // bumped, so any reply still pending is ignored.
                if (position == 0) {
                    callingSubStatusOptions = emptyList()
                    spCallingSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Sub Status")
                    return
                }
                // An unparseable id returns after bumping the counter, so earlier replies are
                // dropped and the list stays as it was.
                val statusId = callingStatusOptions.getOrNull(position - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val res = RetrofitClient.apiService.getAppointmentSubStatus("Bearer $token", statusId)
                        if (request != subStatusRequest) return@launch
                        callingSubStatusOptions = res.callingSubStatusOptions ?: emptyList()
                        spCallingSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Sub Status")
                        // The applied sub-status stays chosen when its status's list comes back.
                        preselect(spCallingSubStatus, callingSubStatusOptions, fCallingSubStatus)
                    } catch (_: Exception) {
                        Toast.makeText(this@AppointmentEduListActivity, "Failed to load sub-statuses", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Status changed from
        val etDateFrom = EditText(this).apply {
            // Not focusable, so a tap runs the click listener and opens the date picker instead of
            // the keyboard.
            isFocusable = false
            hint = "dd-mm-yyyy"
            setText(fDateFrom?.let { isoToDisplay(it) } ?: "")
        }
        addLabel("Status Changed From")
        layout.addView(etDateFrom)

        // Status changed to
        val etDateTo = EditText(this).apply {
            isFocusable = false
            hint = "dd-mm-yyyy"
            setText(fDateTo?.let { isoToDisplay(it) } ?: "")
        }
        addLabel("Status Changed To")
        layout.addView(etDateTo)

        fun attachDatePicker(et: EditText) {
            et.setOnClickListener {
                // The picker opens on today's date, not on the date already in the field.
                val cal = Calendar.getInstance()
                // The picker's month is zero-based, so month index 2 is written as 03; day and
                // month are padded to two digits to match displayToIso.
                DatePickerDialog(this,
                    { _, y, m, d -> et.setText(String.format("%02d-%02d-%04d", d, m + 1, y)) },
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
                ).show()
            }
        }
        attachDatePicker(etDateFrom)
        attachDatePicker(etDateTo)

        // Restore previous selections before showing the dialog.
        preselect(spInstitute, instituteOptions, fInstitute)
        preselect(spStudents, studentsOptions, fStudents)
        preselect(spCompanyType, companyTypeOptions, fCompanyType)
        preselect(spCallingStatus, callingStatusOptions, fCallingStatus)
        // Uses the sub-status list cached from the last opening; selecting the status at 462 fires
        // its listener, which reloads that list and preselects again.
        preselect(spCallingSubStatus, callingSubStatusOptions, fCallingSubStatus)
        // Preselecting the state fires its listener, which clears and reloads the location list.
        // Location and sub-location are therefore restored by the listeners once their lists load.
        preselect(spState, stateOptions, fState)

        // Search reads every widget into the applied fields, Reset clears them, and Cancel leaves
        // them unchanged; the first two then reload from page 1.
        AlertDialog.Builder(this)
            .setTitle("Filter")
            .setView(scroll)
            .setPositiveButton("Search") { _, _ ->
                fPincode = etPincode.text.toString().trim().ifBlank { null }
                // spinnerIdOrNull turns the placeholder position into null, clearing that filter.
                fInstitute = spinnerIdOrNull(spInstitute, instituteOptions)
                fStudents = spinnerIdOrNull(spStudents, studentsOptions)
                fCompanyType = spinnerIdOrNull(spCompanyType, companyTypeOptions)
                fState = spinnerIdOrNull(spState, stateOptions)
                // If the location list has not come back yet, the spinner sits at position 0 and
                // the location filter becomes null.
                fLocation = spinnerIdOrNull(spLocation, locationOptions)
                fSubLocation = spinnerIdOrNull(spSubLocation, subLocationOptions)
                fCallingStatus = spinnerIdOrNull(spCallingStatus, callingStatusOptions)
                fCallingSubStatus = spinnerIdOrNull(spCallingSubStatus, callingSubStatusOptions)
                // A blank field gives null; otherwise the dd-mm-yyyy text is reordered to
                // yyyy-mm-dd.
                fDateFrom = displayToIso(etDateFrom.text.toString())
                fDateTo = displayToIso(etDateTo.text.toString())
                // Keeps the current search text and starts a fresh load, so the new generation
                // drops replies from earlier loads.
                loadList(etSearch.text?.toString(), 1, append = false)
            }
            .setNeutralButton("Reset") { _, _ ->
                fPincode = null; fInstitute = null; fStudents = null; fCompanyType = null
                fState = null; fLocation = null; fSubLocation = null
                fCallingStatus = null; fCallingSubStatus = null
                fDateFrom = null; fDateTo = null
                // Only the applied values are cleared; cached option lists stay for the next
                // opening.
                loadList(etSearch.text?.toString(), 1, append = false)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * A null id or an id not among the options leaves the spinner as it is; with option ids "7"
     * and "9" and currentId 9, idx is 1 and position 2 is selected.
     */
    private fun preselect(spinner: Spinner, options: List<FilterOption>, currentId: Int?) {
        if (currentId == null) return
        val idx = options.indexOfFirst { it.id?.toIntOrNull() == currentId }
        if (idx >= 0) spinner.setSelection(idx + 1)  // +1 for the "All"/"Select" option at position 0
    }

    private fun spinnerIdOrNull(spinner: Spinner, options: List<FilterOption>): Int? {
        val pos = spinner.selectedItemPosition
        // Position 0 (placeholder) and -1 (nothing selected) both give null, as does an id that
        // does not parse as Int.
        if (pos <= 0) return null
        return options.getOrNull(pos - 1)?.id?.toIntOrNull()
    }

    /**
     * Reverses the three dash-separated parts, so dd-mm-yyyy becomes yyyy-mm-dd; text without
     * exactly three parts gives null.
     */
    private fun displayToIso(ddmmyyyy: String): String? {
        if (ddmmyyyy.isBlank()) return null
        val parts = ddmmyyyy.split("-")
        if (parts.size != 3) return null
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }

    /**
     * The same three-part reversal in the other direction; text without three parts gives an empty
     * string, so the field shows its hint.
     */
    private fun isoToDisplay(yyyymmdd: String): String {
        val parts = yyyymmdd.split("-")
        if (parts.size != 3) return ""
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }

}
