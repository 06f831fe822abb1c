/*
 * Shows a paged, searchable and filterable list of SAL appointment records and places calls from
 * its rows. Every load goes through loadList, which sends the search text together with all the f*
 * filter fields. loadList uses loadGeneration so that only the latest fresh load, and pages
 * appended to it, change the adapter. Scrolling near the end appends the next page, while settled
 * search text or the filter dialog's Search and Reset buttons reload page 1. The dialog is rebuilt
 * on each opening from cached option lists, fetches dependent lists as state, location and status
 * change, and writes spinner positions back into the f* fields.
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
import com.lorvonix.employee.adapters.AppointmentSalListAdapter
import com.lorvonix.employee.network.AppointmentSalRecord
import com.lorvonix.employee.network.FilterOption
import com.lorvonix.employee.network.RetrofitClient
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * Lists SAL appointment records with paging, a debounced search and a filter dialog (salary
 * filters, state -> location -> sub location, appointment status -> sub status, status dates).
 */
class AppointmentSalListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var btnFilter: Button
    private lateinit var tvLoading: TextView
    private lateinit var adapter: AppointmentSalListAdapter

    private var token: String = ""
    /**
     * Posts to the main looper, so the delayed search reload runs on the main thread, where
     * loadList touches views.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * The last posted search reload, kept so the next text change can cancel it before posting a
     * new one.
     */
    private var searchRunnable: Runnable? = null

    /**
     * The page number of the last successful reply; scrolling requests currentPage + 1.
     */
    private var currentPage = 1
    /**
     * Starts at 1, so until the first reply arrives the scroll listener treats page 1 as the last
     * one.
     */
    private var totalPages = 1
    /**
     * True only while an append is in flight. Fresh loads never set it, and the scroll listener
     * checks it so that only one append runs at a time.
     */
    private var isLoadingMore = false
    /** Counts fresh loads; a reply to an earlier load, or to one of its pages, is dropped. */
    private var loadGeneration = 0

    // Filter options, cached from API responses; in each spinner they follow a label entry.
    private var grossOptions: List<FilterOption> = emptyList()
    private var netOptions: List<FilterOption> = emptyList()
    private var companyTypeOptions: List<FilterOption> = emptyList()
    private var salaryPaymentOptions: List<FilterOption> = emptyList()
    private var salaryDesignationOptions: List<FilterOption> = emptyList()
    private var callingStatusOptions: List<FilterOption> = emptyList()
    /**
     * Unlike the lists above it, this one is filled only by the dialog's status listener and never
     * by list replies.
     */
    private var callingSubStatusOptions: List<FilterOption> = emptyList()
    private var stateOptions: List<FilterOption> = emptyList()
    /**
     * Filled only by the dialog's state and location listeners, and emptied whenever a new state
     * or location is picked.
     */
    private var locationOptions: List<FilterOption> = emptyList()
    private var subLocationOptions: List<FilterOption> = emptyList()

    // Applied filter values; null means the filter is not sent.
    private var fPincode: String? = null
    private var fGrossSalary: Int? = null
    private var fNetSalary: Int? = null
    private var fCompanyType: Int? = null
    private var fSalaryPaymentType: Int? = null
    private var fSalaryDesignation: Int? = null
    private var fState: Int? = null
    private var fLocation: Int? = null
    private var fSubLocation: Int? = null
    private var fCallingStatus: Int? = null
    private var fCallingSubStatus: Int? = null
    private var fDateFrom: String? = null   // yyyy-mm-dd
    private var fDateTo: String? = null     // yyyy-mm-dd

    /**
     * The record whose call waits for the permission answer; onRequestPermissionsResult takes it
     * and clears it.
     */
    private var pendingCallRecord: AppointmentSalRecord? = null

    companion object {
        private const val REQUEST_CALL_PERMISSION_CODE = 2015
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_sal_list)

        recyclerView = findViewById(R.id.rvAppointmentSalList)
        etSearch = findViewById(R.id.etSearch)
        btnFilter = findViewById(R.id.btnFilter)
        tvLoading = findViewById(R.id.tvLoading)

        // The intent extra wins over the stored token.
        token = intent.getStringExtra("token")
            ?: getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
                .getString("api_token", "") ?: ""

        // The adapter starts empty and is filled by loadList; each row's call action hands its
        // record to placeCall.
        adapter = AppointmentSalListAdapter(emptyList()) { record -> placeCall(record) }
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Only downward scrolls page, one request at a time, until the last page.
                if (dy <= 0 || isLoadingMore || currentPage >= totalPages) return
                // Example: 10 rows visible from position 40 out of 55 gives 10 + 40 = 50, which is
                // >= 50, so the next page is requested.
                val visible = layoutManager.childCount
                val total = layoutManager.itemCount
                val firstVisible = layoutManager.findFirstVisibleItemPosition()
                // The next page loads once the last visible row is within 5 rows of the end.
                if (visible + firstVisible >= total - 5) {
                    // Uses the search text currently in the field, so appended pages match the
                    // rows already shown.
                    loadList(etSearch.text?.toString(), currentPage + 1, append = true)
                }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Debounce: only the text left unchanged for 400 ms reloads page 1.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { loadList(s?.toString(), 1, append = false) }
                searchHandler.postDelayed(searchRunnable!!, 400)
            }
        })

        btnFilter.setOnClickListener { showFilterDialog() }

        // The first load sends no search text and no filters, because every f* field starts null.
        loadList(null, 1, append = false)
        // States are fetched here so they may already be cached when the filter dialog first
        // opens.
        loadStatesIfNeeded()
    }

    private fun loadStatesIfNeeded() {
        // Fetched once; a failure leaves the list empty, so the next dialog opening tries again.
        if (stateOptions.isNotEmpty()) return
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getStates("Bearer $token")
                // A reply without stateOptions stores an empty list, which also makes the next
                // call fetch again.
                stateOptions = response.stateOptions ?: emptyList()
            } catch (_: Exception) {
                // non-critical: the dialog's state spinner just stays empty
            }
        }
    }

    private fun placeCall(record: AppointmentSalRecord) {
        val mobile = record.mobile
        if (mobile.isNullOrBlank()) {
            Toast.makeText(this, "No phone number for ${record.customer ?: "this record"}", Toast.LENGTH_SHORT).show()
            return
        }
        // ACTION_CALL dials without a confirmation screen and needs CALL_PHONE, so the permission
        // is checked before starting it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Kept so the call can resume once the permission is granted.
            pendingCallRecord = record
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE)
            return
        }
        CallSession.pendingContact = Contact(record.customer ?: "Unknown", mobile, record.databaseId)
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$mobile")))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Replies for other request codes are left to super.
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            // An empty result counts as denied; the pending record is used at most once.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            val record = pendingCallRecord
            pendingCallRecord = null
            // placeCall checks the permission again, so a grant reported here reaches
            // startActivity on this second pass.
            if (granted && record != null) placeCall(record)
            else Toast.makeText(this, "Call permission is required to place calls.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * With append = false, a fresh load starts from the given page and replaces the rows. With
     * append = true, the reply's rows are added, and on failure the rows and loading line stay as
     * they are.
     */
    private fun loadList(search: String?, page: Int, append: Boolean) {
        if (append) {
            isLoadingMore = true
        } else {
            tvLoading.visibility = View.VISIBLE
            tvLoading.text = "Loading..."
        }
        // Example: a fresh load takes generation 3. If the user types and a new fresh load takes 4
        // before the reply for 3 arrives, that reply is dropped below. Appends reuse the current
        // number, so an append started under 3 is dropped too.
        val generation = if (append) loadGeneration else ++loadGeneration

        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getAppointmentSalList(
                    token = "Bearer $token",
                    page = page,
                    search = search,
                    pincode = fPincode,
                    grossSalary = fGrossSalary,
                    netSalary = fNetSalary,
                    companyType = fCompanyType,
                    salaryPaymentType = fSalaryPaymentType,
                    salaryDesignation = fSalaryDesignation,
                    callingStatus = fCallingStatus,
                    callingSubStatus = fCallingSubStatus,
                    dateFrom = fDateFrom,
                    dateTo = fDateTo,
                    state = fState,
                    location = fLocation,
                    subLocation = fSubLocation
                )
                // Returning from inside try still runs finally, so a dropped append still clears
                // isLoadingMore.
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    // A success without records counts as an empty page.
                    val records = response.records ?: emptyList()
                    // The server's page numbers win; a missing total makes this the last page.
                    currentPage = response.page ?: page
                    // Example: page 3 arrives without totalPages, so totalPages becomes 3 and the
                    // scroll listener stops paging.
                    totalPages = response.totalPages ?: currentPage

                    if (append) {
                        adapter.addData(records)
                    } else {
                        adapter.updateData(records)
                        // tvLoading doubles as the empty-state message.
                        tvLoading.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                        tvLoading.text = "No records found"
                    }
                    // Option lists are replaced only by non-empty ones.
                    response.grossOptions?.let { if (it.isNotEmpty()) grossOptions = it }
                    response.netOptions?.let { if (it.isNotEmpty()) netOptions = it }
                    response.companyTypeOptions?.let { if (it.isNotEmpty()) companyTypeOptions = it }
                    response.salaryPaymentOptions?.let { if (it.isNotEmpty()) salaryPaymentOptions = it }
                    response.salaryDesignationOptions?.let { if (it.isNotEmpty()) salaryDesignationOptions = it }
                    response.callingStatusOptions?.let { if (it.isNotEmpty()) callingStatusOptions = it }
                } else {
                    // Failures while appending use a toast so the rows already shown stay.
                    if (append) {
                        Toast.makeText(this@AppointmentSalListActivity, response.message ?: "Failed to load more", Toast.LENGTH_SHORT).show()
                    } else {
                        tvLoading.visibility = View.VISIBLE
                        tvLoading.text = response.message ?: "Failed to load records"
                    }
                }
            } catch (e: Exception) {
                // A failure from a superseded load is ignored as well, so it cannot overwrite the
                // screen of the newer load.
                if (generation != loadGeneration) return@launch
                if (!append) {
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = "Error: ${e.message}"
                } else {
                    Toast.makeText(this@AppointmentSalListActivity, "Error loading more: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Only appends set the flag, so only appends clear it.
                if (append) isLoadingMore = false
            }
        }
    }

    /** Position 0 is the label and option i sits at position i + 1. */
    private fun spinnerAdapterFor(options: List<FilterOption>, allLabel: String): ArrayAdapter<String> {
        // Example: options A and B with the label "All" give the entries All, A, B, so B is
        // selected at position 2.
        val labels = mutableListOf(allLabel).apply { addAll(options.map { it.label }) }
        return ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
    }

    private fun showFilterDialog() {
        // The fetch is asynchronous, and the state spinner below is built from stateOptions as it
        // is now. If states were not cached yet, this opening shows only the label.
        loadStatesIfNeeded()  // no-op if already loaded

        // Padding is given in dp and converted to pixels; at density 2.0, 16 dp becomes 32 px.
        val dp = resources.displayMetrics.density
        val pad = (16 * dp).toInt()
        val labelPad = (12 * dp).toInt()

        val scroll = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scroll.addView(layout)

        // Each label is added before its field, so every field sits under its own label.
        fun addLabel(text: String) {
            layout.addView(TextView(this).apply {
                this.text = text
                textSize = 13f
                setPadding(0, labelPad, 0, 4)
            })
        }

        val etPincode = EditText(this).apply {
            hint = "6 digits"
            inputType = InputType.TYPE_CLASS_NUMBER
            // The field starts with the applied pincode, so reopening the dialog shows the current
            // filter.
            setText(fPincode ?: "")
        }
        addLabel("Pincode")
        layout.addView(etPincode)

        // An empty cached list gives a spinner with only its label, and the label always maps to
        // no filter.
        val spGross = Spinner(this).apply { adapter = spinnerAdapterFor(grossOptions, "All") }
        addLabel("Gross Salary"); layout.addView(spGross)

        val spNet = Spinner(this).apply { adapter = spinnerAdapterFor(netOptions, "All") }
        addLabel("Net Salary"); layout.addView(spNet)

        val spCompanyType = Spinner(this).apply { adapter = spinnerAdapterFor(companyTypeOptions, "All") }
        addLabel("Type of Company"); layout.addView(spCompanyType)

        val spPayment = Spinner(this).apply { adapter = spinnerAdapterFor(salaryPaymentOptions, "All") }
        addLabel("Salary Payment Type"); layout.addView(spPayment)

        val spDesignation = Spinner(this).apply { adapter = spinnerAdapterFor(salaryDesignationOptions, "All") }
        addLabel("Salary Designation"); layout.addView(spDesignation)

        // State -> Location -> Sub Location
        val spState = Spinner(this).apply { adapter = spinnerAdapterFor(stateOptions, "Select State") }
        addLabel("State"); layout.addView(spState)

        val spLocation = Spinner(this).apply { adapter = spinnerAdapterFor(locationOptions, "Select Location") }
        addLabel("Location"); layout.addView(spLocation)

        val spSubLocation = Spinner(this).apply { adapter = spinnerAdapterFor(subLocationOptions, "Select Sub Location") }
        addLabel("Sub Location"); layout.addView(spSubLocation)

        // A Spinner reports a selection after layout, so this listener also runs when the dialog
        // first shows, with position 0 or with the preselected state.
        spState.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // Any state pick first clears both dependent levels; position 0 leaves them empty.
                locationOptions = emptyList()
                subLocationOptions = emptyList()
                spLocation.adapter = spinnerAdapterFor(locationOptions, "Select Location")
                spSubLocation.adapter = spinnerAdapterFor(subLocationOptions, "Select Sub Location")
                if (position == 0) return
                // Option IDs are strings. An ID that is not an integer, or a position past the
                // list, stops here and leaves the dependent spinners empty.
                val stateId = stateOptions.getOrNull(position - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val res = RetrofitClient.apiService.getLocations("Bearer $token", stateId)
                        locationOptions = res.locationOptions ?: emptyList()
                        spLocation.adapter = spinnerAdapterFor(locationOptions, "Select Location")
                        // The applied location stays chosen; its listener then restores the sub location.
                        preselect(spLocation, locationOptions, fLocation)
                    } catch (_: Exception) {
                        Toast.makeText(this@AppointmentSalListActivity, "Failed to load locations", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        spLocation.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // A new location clears only the sub locations; the state and its locations stay.
                subLocationOptions = emptyList()
                spSubLocation.adapter = spinnerAdapterFor(subLocationOptions, "Select Sub Location")
                if (position == 0) return
                val locationId = locationOptions.getOrNull(position - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val res = RetrofitClient.apiService.getSubLocations("Bearer $token", locationId)
                        subLocationOptions = res.subLocationOptions ?: emptyList()
                        spSubLocation.adapter = spinnerAdapterFor(subLocationOptions, "Select Sub Location")
                        // The applied sub location stays chosen when its location's list comes back.
                        preselect(spSubLocation, subLocationOptions, fSubLocation)
                    } catch (_: Exception) {
                        Toast.makeText(this@AppointmentSalListActivity, "Failed to load sub-locations", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Appointment status -> appointment sub status
        val spCallingStatus = Spinner(this).apply { adapter = spinnerAdapterFor(callingStatusOptions, "All") }
        addLabel("Appointment Status"); layout.addView(spCallingStatus)

        val spCallingSubStatus = Spinner(this).apply { adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Sub Status") }
        addLabel("Appointment Sub Status"); layout.addView(spCallingSubStatus)

        // Counts sub status requests; only the latest one's answer fills the list.
        var subStatusRequest = 0
        spCallingStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // The number is taken before the position check, so picking the label also makes
                // any earlier pending answer stale. Example: pick status A (request 1), then the
                // label (request 2); A's reply sees 1 != 2 and is dropped.
                val request = ++subStatusRequest
                if (position == 0) {
                    callingSubStatusOptions = emptyList()
                    spCallingSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Sub Status")
                    return
                }
                val statusId = callingStatusOptions.getOrNull(position - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val res = RetrofitClient.apiService.getAppointmentSubStatus("Bearer $token", statusId)
                        if (request != subStatusRequest) return@launch
                        callingSubStatusOptions = res.callingSubStatusOptions ?: emptyList()
                        spCallingSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Sub Status")
                        // The applied sub status stays chosen when its status's list comes back.
                        preselect(spCallingSubStatus, callingSubStatusOptions, fCallingSubStatus)
                    } catch (_: Exception) {
                        Toast.makeText(this@AppointmentSalListActivity, "Failed to load sub-statuses", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Dates are shown as dd-mm-yyyy and stored as yyyy-mm-dd.
        val etDateFrom = EditText(this).apply {
            // The field is not focusable, so a tap goes to the click listener and its date picker
            // instead of opening the keyboard.
            isFocusable = false
            hint = "dd-mm-yyyy"
            setText(fDateFrom?.let { isoToDisplay(it) } ?: "")
        }
        addLabel("Status Changed From"); layout.addView(etDateFrom)

        val etDateTo = EditText(this).apply {
            isFocusable = false
            hint = "dd-mm-yyyy"
            setText(fDateTo?.let { isoToDisplay(it) } ?: "")
        }
        addLabel("Status Changed To"); layout.addView(etDateTo)

        fun attachDatePicker(et: EditText) {
            et.setOnClickListener {
                val cal = Calendar.getInstance()
                // The picker opens on today's date and counts months from 0, hence m + 1. For
                // example, day 5 of month index 2 is written as 05-03 followed by the four-digit
                // year.
                DatePickerDialog(this,
                    { _, y, m, d -> et.setText(String.format("%02d-%02d-%04d", d, m + 1, y)) },
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
                ).show()
            }
        }
        attachDatePicker(etDateFrom)
        attachDatePicker(etDateTo)

        // Preselection runs after the listeners are attached, so the status and state preselects
        // also trigger their dependent fetches.
        preselect(spGross, grossOptions, fGrossSalary)
        preselect(spNet, netOptions, fNetSalary)
        preselect(spCompanyType, companyTypeOptions, fCompanyType)
        preselect(spPayment, salaryPaymentOptions, fSalaryPaymentType)
        preselect(spDesignation, salaryDesignationOptions, fSalaryDesignation)
        preselect(spCallingStatus, callingStatusOptions, fCallingStatus)
        // The cached sub statuses belong to the status picked last, so they may not match the
        // applied status until the status listener reloads them.
        preselect(spCallingSubStatus, callingSubStatusOptions, fCallingSubStatus)
        // Preselecting the state fires its listener, which reloads the locations; location and
        // sub location are therefore restored by the listeners once their lists load.
        preselect(spState, stateOptions, fState)

        AlertDialog.Builder(this)
            .setTitle("Filter")
            .setView(scroll)
            .setPositiveButton("Search") { _, _ ->
                fPincode = etPincode.text.toString().trim().ifBlank { null }
                fGrossSalary = spinnerIdOrNull(spGross, grossOptions)
                fNetSalary = spinnerIdOrNull(spNet, netOptions)
                fCompanyType = spinnerIdOrNull(spCompanyType, companyTypeOptions)
                fSalaryPaymentType = spinnerIdOrNull(spPayment, salaryPaymentOptions)
                fSalaryDesignation = spinnerIdOrNull(spDesignation, salaryDesignationOptions)
                fState = spinnerIdOrNull(spState, stateOptions)
                // Location and sub location are read from the spinner positions at tap time. If
                // their lists have not loaded yet, the label is selected and the filter becomes
                // null.
                fLocation = spinnerIdOrNull(spLocation, locationOptions)
                fSubLocation = spinnerIdOrNull(spSubLocation, subLocationOptions)
                fCallingStatus = spinnerIdOrNull(spCallingStatus, callingStatusOptions)
                fCallingSubStatus = spinnerIdOrNull(spCallingSubStatus, callingSubStatusOptions)
                // Text that is blank, or not made of three dash-separated parts, clears the date
                // filter.
                fDateFrom = displayToIso(etDateFrom.text.toString())
                fDateTo = displayToIso(etDateTo.text.toString())
                // Applying starts a fresh load from page 1 with the current search text, so
                // replies to older loads are dropped by generation.
                loadList(etSearch.text?.toString(), 1, append = false)
            }
            .setNeutralButton("Reset") { _, _ ->
                fPincode = null; fGrossSalary = null; fNetSalary = null; fCompanyType = null
                fSalaryPaymentType = null; fSalaryDesignation = null
                fState = null; fLocation = null; fSubLocation = null
                fCallingStatus = null; fCallingSubStatus = null
                fDateFrom = null; fDateTo = null
                loadList(etSearch.text?.toString(), 1, append = false)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Example: option IDs "7" and "9" with currentId 9 give idx 1 and selection 2. A null ID, or
     * one not in the list, leaves the spinner's selection unchanged.
     */
    private fun preselect(spinner: Spinner, options: List<FilterOption>, currentId: Int?) {
        if (currentId == null) return
        val idx = options.indexOfFirst { it.id.toIntOrNull() == currentId }
        if (idx >= 0) spinner.setSelection(idx + 1)  // +1 for the label at position 0
    }

    /**
     * Example: position 2 returns the integer ID of options[1]; an ID that is not an integer also
     * gives null.
     */
    private fun spinnerIdOrNull(spinner: Spinner, options: List<FilterOption>): Int? {
        val pos = spinner.selectedItemPosition
        // The label position (0) or no selection (-1) both mean "no filter".
        if (pos <= 0) return null
        return options.getOrNull(pos - 1)?.id?.toIntOrNull()
    }

    /** dd-mm-yyyy to yyyy-mm-dd; blank text or any other shape gives null. */
    private fun displayToIso(ddmmyyyy: String): String? {
        if (ddmmyyyy.isBlank()) return null
        val parts = ddmmyyyy.split("-")
        if (parts.size != 3) return null
        // Only the order of the parts is swapped, with no check on digits, so "1-2-3" becomes
        // "3-2-1".
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }

    /** yyyy-mm-dd to dd-mm-yyyy; any other shape shows as an empty field. */
    private fun isoToDisplay(yyyymmdd: String): String {
        val parts = yyyymmdd.split("-")
        if (parts.size != 3) return ""
        // This is the same swap as displayToIso, so converting one way and back returns the
        // original text.
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }
}
