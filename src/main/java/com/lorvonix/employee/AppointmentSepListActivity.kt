/*
 * Shows a paged list of appointment records from the API, reloading it when the search text
 * changes or filters are applied, and places phone calls for records. Every list request goes
 * through loadList, which sends the search text plus all the f-prefixed filter fields. A fresh
 * load bumps loadGeneration so replies to older loads are ignored, while scrolling near the end
 * appends the next page. The filter dialog is rebuilt on each open from the cached option lists
 * and stored filter values, and the status, state and location spinners fetch their child lists
 * when a parent is chosen. Search copies the dialog's choices into the filter fields and reloads
 * page 1, Reset clears them, and a record awaiting call permission is held until the permission
 * reply arrives.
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
import com.lorvonix.employee.adapters.AppointmentSepListAdapter
import com.lorvonix.employee.network.AppointmentSepRecord
import com.lorvonix.employee.network.FilterOption
import com.lorvonix.employee.network.RetrofitClient
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Lists appointment records with infinite-scroll paging, debounced search and a filter dialog.
 * Tapping a record opens its detail; a long press places a phone call to its mobile number.
 */
class AppointmentSepListActivity : AppCompatActivity() {

    /**
     * Views are bound in onCreate right after setContentView; being lateinit, any use before that
     * throws.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var btnFilter: Button
    private lateinit var tvLoading: TextView
    private lateinit var adapter: AppointmentSepListAdapter
    /**
     * Sent as "Bearer $token" with every request; it comes from the launching intent, else from
     * stored preferences, and is empty if neither holds one.
     */
    private var token = ""
    /**
     * Posts the debounced search on the main looper, so loadList and the view updates it triggers
     * run on the UI thread.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * The pending search, kept so the next edit can cancel it before it runs.
     */
    private var searchRunnable: Runnable? = null
    /**
     * Last page the server reported; the scroll listener asks for currentPage + 1.
     */
    private var currentPage = 1
    /**
     * Server's page count; once currentPage reaches it, scrolling requests nothing more. Starting
     * at 1 means nothing is appended before the first reply arrives.
     */
    private var totalPages = 1
    /**
     * Set only for append requests and cleared in their finally block, so a scroll cannot start a
     * second append while one runs.
     */
    private var isLoadingMore = false
    /** Counts fresh loads; a reply to an earlier load, or to one of its pages, is dropped. */
    private var loadGeneration = 0
    /**
     * Record whose call waits on the permission prompt; onRequestPermissionsResult takes and
     * clears it.
     */
    private var pendingCallRecord: AppointmentSepRecord? = null

    // Filter state
    private var fPincode: String? = null
    /**
     * Each filter is null when unset and sent as such; integer filters hold option ids parsed from
     * FilterOption ids.
     */
    private var fCallingStatus: Int? = null
    private var fCallingSubStatus: Int? = null
    /**
     * Dates are kept in API form yyyy-mm-dd, converted from the dialog's dd-mm-yyyy by toApiDate
     * and back by toDisplayDate.
     */
    private var fDateFrom: String? = null
    private var fDateTo: String? = null
    private var fState: Int? = null
    private var fLocation: Int? = null
    private var fSubLocation: Int? = null
    /**
     * Holds "doctor-prof", "ca-prof" or null; on Search it decides which of the doctor and CA
     * filters are read and which are cleared.
     */
    private var fTypeProfessional: String? = null
    private var fDoctorQualification: Int? = null
    private var fDoctorYearPass: Int? = null
    private var fDoctorSpecialisation: Int? = null
    private var fCaYearPass: Int? = null

    /**
     * These five lists are replaced from any successful list reply that carries a non-empty list,
     * so a missing or empty list keeps the last one.
     */
    private var callingStatusOptions: List<FilterOption> = emptyList()
    /**
     * Filled by the sub-status fetch for the chosen status, and emptied when the status spinner
     * returns to its first entry.
     */
    private var callingSubStatusOptions: List<FilterOption> = emptyList()
    private var doctorQualificationOptions: List<FilterOption> = emptyList()
    private var doctorYearPassOptions: List<FilterOption> = emptyList()
    private var doctorSpecialisationOptions: List<FilterOption> = emptyList()
    private var caYearPassOptions: List<FilterOption> = emptyList()

    /**
     * States are fetched once by loadStatesIfNeeded; locations and sub-locations are refetched in
     * the dialog whenever their parent level changes.
     */
    private var stateOptions: List<FilterOption> = emptyList()
    private var locationOptions: List<FilterOption> = emptyList()
    private var subLocationOptions: List<FilterOption> = emptyList()

    companion object {
        // Matched in onRequestPermissionsResult to recognise the reply to the call-permission
        // request.
        private const val REQUEST_CALL_PERMISSION_CODE = 2011
    }

    /**
     * Binds views, resolves the token, wires scrolling, search and the filter button, then starts
     * the first page load with no search text and the state fetch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment_sep_list)

        recyclerView = findViewById(R.id.rvAppointmentSepList)
        etSearch = findViewById(R.id.etSearch)
        btnFilter = findViewById(R.id.btnFilter)
        tvLoading = findViewById(R.id.tvLoading)

        // The intent extra wins; stored preferences are read only when the extra is absent.
        token = intent.getStringExtra("token") ?: run {
            getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE)
                .getString("api_token", "") ?: ""
        }

        // Starts empty; the lambda is the adapter's call action and routes to placeCall.
        adapter = AppointmentSepListAdapter(emptyList()) { record -> placeCall(record) }
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Only downward scrolls count, and nothing is requested while an append runs or
                // the last page is loaded.
                if (dy <= 0 || isLoadingMore || currentPage >= totalPages) return
                val visible = layoutManager.childCount
                val total = layoutManager.itemCount
                val first = layoutManager.findFirstVisibleItemPosition()
                // Triggers when the visible rows reach within five of the end; e.g. 10 visible
                // from position 25 of 40 items gives 35 >= 35, so the next page loads.
                if (visible + first >= total - 5) {
                    // Uses the current search text and the stored filters, the same inputs a fresh
                    // load sends.
                    loadList(etSearch.text?.toString(), currentPage + 1, append = true)
                }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit cancels the previous pending search, so quick typing sends one request
                // 400 ms after the last change.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                // A search always restarts at page 1 and replaces the list instead of appending.
                searchRunnable = Runnable { loadList(s?.toString(), 1, append = false) }
                searchHandler.postDelayed(searchRunnable!!, 400)
            }
        })

        btnFilter.setOnClickListener { showFilterDialog() }

        loadList(null, 1, append = false)
        loadStatesIfNeeded()
    }

    /**
     * Returns early once states are loaded; otherwise each call, from onCreate and every dialog
     * open, tries again, and a failure is swallowed so stateOptions stays empty.
     */
    private fun loadStatesIfNeeded() {
        if (stateOptions.isNotEmpty()) return
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getStates("Bearer $token")
                stateOptions = response.stateOptions ?: emptyList()
            } catch (_: Exception) { }
        }
    }

    /**
     * A blank number only shows a toast; missing permission stores the record and asks for it;
     * otherwise the contact goes to CallSession and the call starts.
     */
    private fun placeCall(record: AppointmentSepRecord) {
        val number = record.mobile.orEmpty()
        if (number.isBlank()) {
            Toast.makeText(this, "No phone number for ${record.customer ?: "this record"}", Toast.LENGTH_SHORT).show()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED) {
            // Kept so the permission reply can retry this same record once granted.
            pendingCallRecord = record
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE)
            return
        }
        // Set before the call starts so readers of CallSession.pendingContact see this record's
        // name, number and databaseId.
        CallSession.pendingContact = Contact(
            name = record.customer ?: "Unknown",
            number = number,
            databaseId = record.databaseId
        )
        // ACTION_CALL dials directly without the dialer screen, which is why CALL_PHONE is checked
        // first.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The pending record is taken and cleared whether or not permission was granted, so a
        // denial leaves no stale record.
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            val record = pendingCallRecord
            pendingCallRecord = null
            // Retrying through placeCall re-checks the number and permission, and with permission
            // now granted it goes on to the call.
            if (granted && record != null) placeCall(record)
            else Toast.makeText(this, "Call permission is required to place calls.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Loads one page: an append adds rows and guards with isLoadingMore, while a fresh load
     * replaces the list and reports status in tvLoading.
     */
    private fun loadList(search: String?, page: Int, append: Boolean) {
        if (append) isLoadingMore = true else {
            tvLoading.visibility = View.VISIBLE
            tvLoading.text = "Loading..."
        }
        // A fresh load takes a new generation; an append reuses the current one, so any fresh load
        // started mid-append also makes that append stale. E.g. generation 3 is appending page 2
        // and a search makes it 4: the page-2 reply sees 3 != 4 and is dropped.
        val generation = if (append) loadGeneration else ++loadGeneration
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getAppointmentSepList(
                    token = "Bearer $token",
                    page = page,
                    search = search,
                    pincode = fPincode,
                    callingStatus = fCallingStatus,
                    callingSubStatus = fCallingSubStatus,
                    dateFrom = fDateFrom,
                    dateTo = fDateTo,
                    state = fState,
                    location = fLocation,
                    subLocation = fSubLocation,
                    sepTypeProfessional = fTypeProfessional,
                    doctorQualification = fDoctorQualification,
                    doctorYearPass = fDoctorYearPass,
                    doctorSpecialisation = fDoctorSpecialisation,
                    caYearPass = fCaYearPass
                )
                // Stale replies leave here before touching paging state, the adapter or tvLoading.
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    val list = response.records ?: emptyList()
                    // Falls back to the requested page, and the page count to the current page, so
                    // a reply without paging info stops further appends.
                    currentPage = response.page ?: page
                    totalPages = response.totalPages ?: currentPage
                    if (append) {
                        adapter.addData(list)
                    } else {
                        adapter.updateData(list)
                        // tvLoading stays visible only for an empty page, and then shows the empty
                        // message.
                        tvLoading.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                        tvLoading.text = "No records found"
                    }
                    // Option lists arrive with list replies; only non-empty ones replace the
                    // cached lists used by the next dialog.
                    response.callingStatusOptions?.let {
                        if (it.isNotEmpty()) callingStatusOptions = it
                    }
                    response.doctorQualificationOptions?.let {
                        if (it.isNotEmpty()) doctorQualificationOptions = it
                    }
                    response.doctorYearPassOptions?.let {
                        if (it.isNotEmpty()) doctorYearPassOptions = it
                    }
                    response.doctorSpecialisationOptions?.let {
                        if (it.isNotEmpty()) doctorSpecialisationOptions = it
                    }
                    response.caYearPassOptions?.let {
                        if (it.isNotEmpty()) caYearPassOptions = it
                    }
                } else {
                    // A failed fresh load shows the server message in place of the list; a failed
                    // append only shows a toast and keeps the rows already shown.
                    if (!append) {
                        tvLoading.visibility = View.VISIBLE
                        tvLoading.text = response.message ?: "Failed to load records"
                    } else {
                        Toast.makeText(this@AppointmentSepListActivity,
                            response.message ?: "Failed to load more",
                            Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Errors from a stale load are dropped the same way stale replies are.
                if (generation != loadGeneration) return@launch
                if (!append) {
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = "Error: ${e.message}"
                } else {
                    Toast.makeText(this@AppointmentSepListActivity,
                        "Error loading more: ${e.message}",
                        Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs even after a stale return or an error, so scrolling can request pages
                // again.
                if (append) isLoadingMore = false
            }
        }
    }

    /**
     * Puts the label at position 0 and the options after it, so option i sits at spinner position
     * i + 1; preselectOption, idOrNull and the listeners' pos - 1 rely on this offset.
     */
    private fun spinnerAdapterFor(options: List<FilterOption>, allLabel: String): ArrayAdapter<String> {
        val names = mutableListOf(allLabel)
        names.addAll(options.map { it.label })
        return ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
    }

    /**
     * Builds the form in code on each open and fills it from the stored filters; the filter fields
     * change only through Search or Reset, never through Cancel.
     */
    private fun showFilterDialog() {
        // Retries the state fetch if needed, but this dialog builds its State spinner from
        // whatever stateOptions holds now.
        loadStatesIfNeeded()
        // Sizes are dp scaled by screen density; e.g. 16 dp at density 2.0 gives 32 px.
        val dp = resources.displayMetrics.density
        val pad = (16 * dp).toInt()
        val gap = (12 * dp).toInt()
        val context: Context = this

        val scroll = ScrollView(context)
        val host = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scroll.addView(host)

        // Label factory shared by every field; its top padding separates each field from the one
        // above.
        val tvLabel = { text: String ->
            TextView(context).apply {
                this.text = text
                textSize = 13f
                setPadding(0, gap, 0, 4)
            }
        }

        // Pincode
        val etPincode = EditText(context).apply {
            hint = "6 digits"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(fPincode ?: "")
        }
        host.addView(tvLabel("Pincode"))
        host.addView(etPincode)

        // Calling Status
        val spinnerCallingStatus = Spinner(context).apply {
            adapter = spinnerAdapterFor(callingStatusOptions, "All")
        }
        host.addView(tvLabel("Appointment Status"))
        host.addView(spinnerCallingStatus)

        // Calling Sub Status — loaded dynamically when status changes
        val spCallingSubStatus = Spinner(context).apply {
            adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Sub Status")
        }
        host.addView(tvLabel("Appointment Sub Status"))
        host.addView(spCallingSubStatus)

        // Counts sub-status requests; only the latest one's answer fills the list.
        var subStatusRequest = 0
        spinnerCallingStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Every selection, including position 0, takes a new number, so a reply for an
                // earlier status loses to any later choice.
                val request = ++subStatusRequest
                if (pos == 0) {
                    callingSubStatusOptions = emptyList()
                    spCallingSubStatus.adapter = spinnerAdapterFor(emptyList(), "Select Sub Status")
                    return
                }
                // Maps spinner position to option pos - 1; an id that is missing or not an integer
                // skips the fetch.
                val statusId = callingStatusOptions.getOrNull(pos - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.getAppointmentSubStatus("Bearer $token", statusId)
                        // Discards a reply that a newer selection has superseded, before it
                        // overwrites the list.
                        if (request != subStatusRequest) return@launch
                        callingSubStatusOptions = response.callingSubStatusOptions ?: emptyList()
                        spCallingSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Sub Status")
                        // The applied sub-status stays chosen when its status's list comes back.
                        preselectOption(spCallingSubStatus, callingSubStatusOptions, fCallingSubStatus)
                    } catch (_: Exception) {
                        Toast.makeText(this@AppointmentSepListActivity, "Failed to load sub-statuses", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // State
        val spinnerState = Spinner(context).apply {
            adapter = spinnerAdapterFor(stateOptions, "Select State")
        }
        host.addView(tvLabel("State"))
        host.addView(spinnerState)

        // Location — loaded dynamically when a State is chosen
        val spLocation = Spinner(context).apply {
            adapter = spinnerAdapterFor(locationOptions, "Select Location")
        }
        host.addView(tvLabel("Location"))
        host.addView(spLocation)

        // Sub Location — loaded dynamically when a Location is chosen
        val spSubLocation = Spinner(context).apply {
            adapter = spinnerAdapterFor(subLocationOptions, "Select Sub Location")
        }
        host.addView(tvLabel("Sub Location"))
        host.addView(spSubLocation)

        // Loads locations for the selected state; clears dependent levels.
        spinnerState.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Any state change, including back to the first entry, empties both dependent
                // levels so no location from another state stays selectable.
                locationOptions = emptyList()
                subLocationOptions = emptyList()
                spLocation.adapter = spinnerAdapterFor(emptyList(), "Select Location")
                spSubLocation.adapter = spinnerAdapterFor(emptyList(), "Select Sub Location")
                if (pos == 0) return
                // Maps spinner position to option pos - 1; an id that is missing or not an integer
                // skips the fetch.
                val stateId = stateOptions.getOrNull(pos - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.getLocations("Bearer $token", stateId)
                        locationOptions = response.locationOptions ?: emptyList()
                        spLocation.adapter = spinnerAdapterFor(locationOptions, "Select Location")
                        // The applied location stays chosen; its listener then restores the sub-location.
                        preselectOption(spLocation, locationOptions, fLocation)
                    } catch (_: Exception) {
                        Toast.makeText(this@AppointmentSepListActivity, "Failed to load locations", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Loads sub-locations for the selected location; clears dependent level.
        spLocation.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Any location change empties the sub-location level before the new list arrives.
                subLocationOptions = emptyList()
                spSubLocation.adapter = spinnerAdapterFor(emptyList(), "Select Sub Location")
                if (pos == 0) return
                // Maps spinner position to option pos - 1; an id that is missing or not an integer
                // skips the fetch.
                val locationId = locationOptions.getOrNull(pos - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.getSubLocations("Bearer $token", locationId)
                        subLocationOptions = response.subLocationOptions ?: emptyList()
                        spSubLocation.adapter = spinnerAdapterFor(subLocationOptions, "Select Sub Location")
                        // The applied sub-location stays chosen when its location's list comes back.
                        preselectOption(spSubLocation, subLocationOptions, fSubLocation)
                    } catch (_: Exception) {
                        Toast.makeText(this@AppointmentSepListActivity, "Failed to load sub-locations", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Type of Professional — Doctor/CA sub-filters reveal themselves.
        host.addView(tvLabel("Type of Professional"))
        val spinnerProfessional = Spinner(context).apply {
            // Positions 0, 1 and 2 stand for no filter, "doctor-prof" and "ca-prof" in the restore
            // below and in the Search handler.
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, listOf("All", "Doctor", "CA"))
        }
        host.addView(spinnerProfessional)

        // Both sub-filter groups start hidden; the professional spinner's listener shows at most
        // one of them.
        val doctorFiltersLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        val spinnerQualification = Spinner(context).apply {
            adapter = spinnerAdapterFor(doctorQualificationOptions, "All")
        }
        doctorFiltersLayout.addView(tvLabel("Qualification"))
        doctorFiltersLayout.addView(spinnerQualification)
        val spinnerDoctorYearPass = Spinner(context).apply {
            adapter = spinnerAdapterFor(doctorYearPassOptions, "All")
        }
        doctorFiltersLayout.addView(tvLabel("Year of Pass"))
        doctorFiltersLayout.addView(spinnerDoctorYearPass)
        val spinnerSpecialisation = Spinner(context).apply {
            adapter = spinnerAdapterFor(doctorSpecialisationOptions, "All")
        }
        doctorFiltersLayout.addView(tvLabel("Specialisation"))
        doctorFiltersLayout.addView(spinnerSpecialisation)
        host.addView(doctorFiltersLayout)

        val caFiltersLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        val spinnerCaYearPass = Spinner(context).apply {
            adapter = spinnerAdapterFor(caYearPassOptions, "All")
        }
        caFiltersLayout.addView(tvLabel("Year of Pass"))
        caFiltersLayout.addView(spinnerCaYearPass)
        host.addView(caFiltersLayout)

        spinnerProfessional.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Shows the doctor group only for position 1 and the CA group only for position 2;
                // position 0 hides both.
                doctorFiltersLayout.visibility = if (pos == 1) View.VISIBLE else View.GONE
                caFiltersLayout.visibility = if (pos == 2) View.VISIBLE else View.GONE
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Date pickers
        val etDateFrom = EditText(context).apply {
            // Not focusable, so no keyboard opens; a tap opens the date picker instead.
            isFocusable = false
            hint = "dd-mm-yyyy"
            // Stored yyyy-mm-dd is shown as dd-mm-yyyy; a stored value without three parts shows
            // as empty.
            setText(fDateFrom?.let { toDisplayDate(it) } ?: "")
        }
        host.addView(tvLabel("Status Changed From"))
        host.addView(etDateFrom)

        val etDateTo = EditText(context).apply {
            isFocusable = false
            hint = "dd-mm-yyyy"
            setText(fDateTo?.let { toDisplayDate(it) } ?: "")
        }
        host.addView(tvLabel("Status Changed To"))
        host.addView(etDateTo)

        // Both fields share one picker setup, each writing back only to its own field.
        attachDatePicker(etDateFrom)
        attachDatePicker(etDateTo)

        // Selecting the stored status fires its listener, which fetches sub-statuses and reselects
        // fCallingSubStatus once they arrive.
        preselectOption(spinnerCallingStatus, callingStatusOptions, fCallingStatus)
        preselectOption(spCallingSubStatus, callingSubStatusOptions, fCallingSubStatus)
        // The state's listener reloads the locations and restores location and sub-location.
        preselectOption(spinnerState, stateOptions, fState)
        preselectOption(spinnerQualification, doctorQualificationOptions, fDoctorQualification)
        preselectOption(spinnerDoctorYearPass, doctorYearPassOptions, fDoctorYearPass)
        preselectOption(spinnerSpecialisation, doctorSpecialisationOptions, fDoctorSpecialisation)
        preselectOption(spinnerCaYearPass, caYearPassOptions, fCaYearPass)
        // Restores the professional type and shows its group; any other stored value leaves
        // position 0 with both groups hidden.
        when (fTypeProfessional) {
            "doctor-prof" -> {
                spinnerProfessional.setSelection(1)
                doctorFiltersLayout.visibility = View.VISIBLE
            }
            "ca-prof" -> {
                spinnerProfessional.setSelection(2)
                caFiltersLayout.visibility = View.VISIBLE
            }
        }

        AlertDialog.Builder(context)
            .setTitle("Filter")
            .setView(scroll)
            .setPositiveButton("Search") { _, _ ->
                fPincode = etPincode.text.toString().trim().takeIf { it.isNotBlank() }
                // The pincode line above turns blank input into null; each spinner gives null on
                // its leading entry.
                fCallingStatus = idOrNull(spinnerCallingStatus, callingStatusOptions)
                fCallingSubStatus = idOrNull(spCallingSubStatus, callingSubStatusOptions)
                fState = idOrNull(spinnerState, stateOptions)
                fLocation = idOrNull(spLocation, locationOptions)
                fSubLocation = idOrNull(spSubLocation, subLocationOptions)
                // Date fields turn blank or malformed text into null, which removes that bound
                // from the request.
                fDateFrom = toApiDate(etDateFrom.text.toString())
                fDateTo = toApiDate(etDateTo.text.toString())
                fTypeProfessional = when (spinnerProfessional.selectedItemPosition) {
                    1 -> "doctor-prof"
                    2 -> "ca-prof"
                    else -> null
                }
                // Only the chosen type's group is read and the other group's fields are nulled, so
                // hidden spinners never add filters.
                if (fTypeProfessional == "doctor-prof") {
                    fDoctorQualification = idOrNull(spinnerQualification, doctorQualificationOptions)
                    fDoctorYearPass = idOrNull(spinnerDoctorYearPass, doctorYearPassOptions)
                    fDoctorSpecialisation = idOrNull(spinnerSpecialisation, doctorSpecialisationOptions)
                    fCaYearPass = null
                } else if (fTypeProfessional == "ca-prof") {
                    fCaYearPass = idOrNull(spinnerCaYearPass, caYearPassOptions)
                    fDoctorQualification = null
                    fDoctorYearPass = null
                    fDoctorSpecialisation = null
                } else {
                    fDoctorQualification = null
                    fDoctorYearPass = null
                    fDoctorSpecialisation = null
                    fCaYearPass = null
                }
                // Applied filters always restart from page 1 with the current search text.
                loadList(etSearch.text?.toString(), 1, append = false)
            }
            .setNeutralButton("Reset") { _, _ ->
                fPincode = null
                // Reset clears every filter but keeps the search text, then reloads page 1.
                fCallingStatus = null
                fCallingSubStatus = null
                fState = null
                fLocation = null
                fSubLocation = null
                fDateFrom = null
                fDateTo = null
                fTypeProfessional = null
                fDoctorQualification = null
                fDoctorYearPass = null
                fDoctorSpecialisation = null
                fCaYearPass = null
                loadList(etSearch.text?.toString(), 1, append = false)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Opens a picker set to today and writes the choice as dd-mm-yyyy; the picker's month is
     * 0-based, hence m + 1. E.g. day 7 of month index 2 in year Y writes 07-03-Y.
     */
    private fun attachDatePicker(target: EditText) {
        target.setOnClickListener {
            val cal = Calendar.getInstance()
            DatePickerDialog(this,
                { _, y, m, d -> target.setText(String.format("%02d-%02d-%04d", d, m + 1, y)) },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

    // Selects the spinner entry whose option id equals `selected` (from a stored filter state).
    private fun preselectOption(spinner: Spinner, options: List<FilterOption>, selected: Int?) {
        // With no stored value nothing is selected; an id missing from the list leaves the spinner
        // where it is.
        if (selected == null) return
        val idx = options.indexOfFirst { it.id?.toIntOrNull() == selected }
        // Adds 1 to skip the leading label entry.
        if (idx >= 0) spinner.setSelection(idx + 1)
    }

    // Returns null when the spinner is on its "All"/prompt entry (position 0).
    private fun idOrNull(spinner: Spinner, options: List<FilterOption>): Int? {
        if (spinner.selectedItemPosition <= 0) return null
        // A position past the list, or an id that is not an integer, also gives null.
        return options.getOrNull(spinner.selectedItemPosition - 1)?.id?.toIntOrNull()
    }

    // Date field dd-mm-yyyy → API yyyy-mm-dd.
    private fun toApiDate(ddmmyyyy: String): String? {
        if (ddmmyyyy.isBlank()) return null
        val parts = ddmmyyyy.split("-")
        // Text that does not split into exactly three parts on '-' counts as no date.
        if (parts.size != 3) return null
        // Reverses the three parts as text: a-b-c becomes c-b-a.
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }

    // API yyyy-mm-dd → display dd-mm-yyyy.
    private fun toDisplayDate(yyyymmdd: String): String {
        val parts = yyyymmdd.split("-")
        // A stored value without three parts displays as an empty field.
        if (parts.size != 3) return ""
        // Reverses the three parts as text, the inverse of toApiDate.
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }
}
